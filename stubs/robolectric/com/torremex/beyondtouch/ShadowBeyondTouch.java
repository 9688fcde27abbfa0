/*
 * Stand-in for the game's native library libbeyondtouch (native code, not rebuilt here):
 * a Robolectric shadow that records each native callback of BeyondTouch as one line,
 * such as "nativeConnectionFailed(An error occurred. (FFFFFFFE, 10))", and prints it.
 */
package com.torremex.beyondtouch;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(BeyondTouch.class)
public class ShadowBeyondTouch extends ShadowActivity {
	public static final List<String> calls = new ArrayList<String>();

	private static void record(String call) {
		System.out.println("native " + call);
		calls.add(call);
	}

	@Implementation
	protected static void nativeDisconnected(String errorMessage) {
		record("nativeDisconnected(" + errorMessage + ")");
	}

	@Implementation
	protected static void nativeConnectionSucceeded(String name, String ipAddress) {
		record("nativeConnectionSucceeded(" + name + ", " + ipAddress + ")");
	}

	@Implementation
	protected static void nativeConnectionFailed(String errorMessage) {
		record("nativeConnectionFailed(" + errorMessage + ")");
	}

	@Implementation
	protected static void nativeConnectionCanceled() {
		record("nativeConnectionCanceled()");
	}

	@Implementation
	protected static void nativeSigninSucceeded() {
		record("nativeSigninSucceeded()");
	}

	@Implementation
	protected static void nativeSigninFailed(String errorMessage) {
		record("nativeSigninFailed(" + errorMessage + ")");
	}

	@Implementation
	protected static void nativeSigninCanceled() {
		record("nativeSigninCanceled()");
	}

	@Implementation
	protected static void nativeRemoteOskClosed() {
		record("nativeRemoteOskClosed()");
	}
}
