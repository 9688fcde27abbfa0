/*
 * Stand-in for the companion library (a console and a sign-in service, not rebuilt here):
 * thrown when the initial info is missing or incomplete.
 */
package com.playstation.companionutil;

public class CompanionUtilInitialInfoException extends CompanionUtilException {
	public CompanionUtilInitialInfoException(String message) {
		super(message);
	}
}
