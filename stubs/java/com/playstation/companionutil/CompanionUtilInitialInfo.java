/*
 * Stand-in for the companion library (a console and a sign-in service, not rebuilt here):
 * the client ID, secret and server environment that sign-in uses.
 */
package com.playstation.companionutil;

public class CompanionUtilInitialInfo {
	String mClientId;
	String mClientSecret;
	int    mServer;

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		mClientSecret = clientSecret;
	}

	public void setServer(int server) {
		mServer = server;
	}
}
