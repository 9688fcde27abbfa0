/*
 * Stand-in for the companion library's manager (a console and a sign-in service, not rebuilt
 * here). Each operation starts one request on the bound activity with request code
 * offset + 0x100..0x106; the console's or service's answer comes back as that request's
 * activity result, which getResult decodes. It does no network I/O.
 */
package com.playstation.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;

public class CompanionUtilManager {
	/** Kept only; the stand-in searches no network. */
	public static String mBroadCastAddress;

	private static final int CONNECT_AND_START_GAME = 0x100;
	private static final int OPEN_REMOTE_OSK        = 0x101;
	private static final int DISCONNECT             = 0x102;
	private static final int BIND_SERVICE           = 0x103;
	private static final int UNBIND_SERVICE         = 0x104;
	private static final int SIGNIN                 = 0x105;
	private static final int SIGNIN_AS_ANOTHER_USER = 0x106;

	private final int                mRequestCodeOffset;
	private Activity                 mActivity;
	private Handler                  mHandler;
	private CompanionUtilInitialInfo mInitialInfo;
	private String                   mOnlineId;
	private boolean                  mConnected;

	public CompanionUtilManager(int requestCodeOffset) {
		mRequestCodeOffset = requestCodeOffset;
	}

	private void start(int request, Intent intent) {
		mActivity.startActivityForResult(intent, mRequestCodeOffset + request);
	}

	private void requireBound() {
		if (mActivity == null) {
			throw new CompanionUtilException("service not bound");
		}
	}

	public void bindService(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		start(BIND_SERVICE, new Intent());
	}

	public void unbindService() {
		requireBound();
		start(UNBIND_SERVICE, new Intent());
	}

	public void setInitialInfo(CompanionUtilInitialInfo info) {
		if (info == null || info.mClientId == null || info.mClientSecret == null) {
			throw new CompanionUtilInitialInfoException("client ID and secret are needed");
		}
		mInitialInfo = info;
	}

	public void connectAndStartGame(ArrayList<String> titleIds) {
		start(CONNECT_AND_START_GAME, new Intent().putStringArrayListExtra("titleIds", titleIds));
	}

	public void signin() {
		start(SIGNIN, new Intent());
	}

	public void signinAsAnotherUser() {
		requireBound();
		start(SIGNIN_AS_ANOTHER_USER, new Intent());
	}

	public boolean isSignin() {
		requireBound();
		return mOnlineId != null;
	}

	public String getOnlineId() {
		requireBound();
		return mOnlineId;
	}

	public void openRemoteOsk() {
		if (mConnected) {
			start(OPEN_REMOTE_OSK, new Intent());
		}
	}

	public void disconnect() {
		if (!mConnected) {
			throw new CompanionUtilException("not connected");
		}
		mConnected = false;
		start(DISCONNECT, new Intent());
	}

	public Object getResult(int requestCode, int resultCode, Intent data) {
		Intent answer = (data != null) ? data : new Intent();
		int detailError = answer.getIntExtra("detailError", 0);
		switch (requestCode - mRequestCodeOffset) {
		case CONNECT_AND_START_GAME:
			mConnected = (resultCode == -1);
			return new CompanionUtilServerData(resultCode, detailError,
					answer.getStringExtra("name"), answer.getStringExtra("ipAddress"));
		case SIGNIN:
		case SIGNIN_AS_ANOTHER_USER:
			if (resultCode == -1) {
				mOnlineId = answer.getStringExtra("onlineId");
			}
			return new CompanionUtilSigninData(resultCode, detailError);
		default:
			return Integer.valueOf(resultCode);
		}
	}
}
