/*
 * Stand-in for the companion library (a console and a sign-in service, not rebuilt here):
 * thrown where the library cannot act.
 */
package com.playstation.companionutil;

public class CompanionUtilException extends RuntimeException {
	public CompanionUtilException(String message) {
		super(message);
	}
}
