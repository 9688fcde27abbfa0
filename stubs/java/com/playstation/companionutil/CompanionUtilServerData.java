/*
 * Stand-in for the companion library (a console and a sign-in service, not rebuilt here):
 * the answer to a connect request, naming the console that was connected.
 */
package com.playstation.companionutil;

public class CompanionUtilServerData extends CompanionUtilSigninData {
	private final String mName;
	private final String mIpAddress;

	CompanionUtilServerData(int error, int detailError, String name, String ipAddress) {
		super(error, detailError);
		mName = name;
		mIpAddress = ipAddress;
	}

	public String getName() {
		return mName;
	}

	public String getIpAddress() {
		return mIpAddress;
	}
}
