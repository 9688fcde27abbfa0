/*
 * Stand-in for the companion library (a console and a sign-in service, not rebuilt here):
 * the answer to a sign-in request.
 */
package com.playstation.companionutil;

public class CompanionUtilSigninData {
	private final int mError;
	private final int mDetailError;

	CompanionUtilSigninData(int error, int detailError) {
		mError = error;
		mDetailError = detailError;
	}

	public int getError() {
		return mError;
	}

	public int getDetailError() {
		return mDetailError;
	}
}
