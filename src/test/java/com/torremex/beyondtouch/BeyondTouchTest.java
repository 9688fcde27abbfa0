/*
 * Drives BeyondTouch's static calls under Robolectric and plays the console's part by hand. Each
 * call starts an activity for result through the stub CompanionUtilManager. answer() feeds back a
 * result code and extras, and the test then checks the request code and the native callbacks that
 * ShadowBeyondTouch recorded. Sign-in and connect first start a bind request, so tests answer the
 * bind with -1 (RESULT_OK) before the real request. The expected codes fit the stub's codes plus
 * 0xFF: 0x1ff connect, 0x200 remote OSK, 0x201 disconnect, 0x202 bind, 0x203 unbind, 0x204 sign-in
 * and 0x205 sign-in as another user.
 */
package com.torremex.beyondtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeyondTouchTest {
	/**
	 * Generic text that BeyondTouch puts before the hex result and detail codes in failure
	 * messages.
	 */
	private static final String ERROR = "An error occurred.";

	private ActivityController<BeyondTouch> controller;
	private BeyondTouch activity;
	/**
	 * This is the same static list the shadow fills, and it outlives each test. launch() clears it
	 * after setup so that only the callbacks a test causes remain.
	 */
	private List<String> natives = ShadowBeyondTouch.calls;

	@Before
	public void launch() {
		// setup() takes the activity through create, start, resume and visible before any test
		// step runs.
		controller = Robolectric.buildActivity(BeyondTouch.class).setup();
		activity = controller.get();
		natives.clear();
	}

	/** Gives the console's answer to the request started last and returns that request's code. */
	private int answer(int resultCode, Intent data) {
		// Removes the pending request from Robolectric's list, so each started request is answered
		// once. If nothing is pending, started is null and this line fails with a
		// NullPointerException.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started.requestCode;
	}

	/**
	 * Answers without extras, so the stub reads detailError as 0 and gets null names.
	 */
	private int answer(int resultCode) {
		return answer(resultCode, new Intent());
	}

	/**
	 * getDeclaredField looks only at the owner's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private ShadowAudioManager audio() {
		return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
	}

	/**
	 * Brings the stub manager to its connected state by answering the bind, then the connect
	 * request with a console name and address. Until this has run, the stub's openRemoteOsk does
	 * nothing and its disconnect throws.
	 */
	private void connect() {
		BeyondTouch.connectAndStartGame(new String[] { "NPXS00001_00" });
		answer(-1);
		answer(-1, new Intent().putExtra("name", "PS4").putExtra("ipAddress", "127.0.0.1"));
	}

	@Test
	public void launchTakesMusicAudioFocusAndVolumeKeys() {
		// Only create() runs here, so the focus request and volume stream must already be set by
		// onCreate.
		BeyondTouch created = Robolectric.buildActivity(BeyondTouch.class).create().get();
		ShadowAudioManager.AudioFocusRequest focus = shadowOf(
				(AudioManager) created.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
		assertEquals(AudioManager.STREAM_MUSIC, created.getVolumeControlStream());
	}

	@Test
	public void windowFocusGivesUpAndRetakesAudioFocus() {
		// The flag is set true first, so reading false after focus is lost shows that the renderer
		// was told.
		Cocos2dxRenderer.sFocused = true;
		activity.onWindowFocusChanged(false);
		assertTrue(audio().getLastAbandonedAudioFocusListener() != null);
		assertFalse(Cocos2dxRenderer.sFocused);
		ShadowAudioManager.AudioFocusRequest before = audio().getLastAudioFocusRequest();
		activity.onWindowFocusChanged(true);
		// A new request object shows that focus was asked for again rather than left as before.
		assertNotSame(before, audio().getLastAudioFocusRequest());
		assertTrue(Cocos2dxRenderer.sFocused);
	}

	@Test
	public void initialInfoIsAppliedAfterTheNextBind() throws Throwable {
		BeyondTouch recreated = Robolectric.buildActivity(BeyondTouch.class).setup().get();
		// Finalizing the old activity after its successor exists checks that the static calls
		// below still reach the new activity's manager.
		activity.finalize(); // the replaced activity is collected after its successor was made
		activity = recreated;
		assertTrue(BeyondTouch.setInitialInfo("client", "secret", 1));
		Object manager = field(activity, "mCompanionManager");
		// Storing the info does not yet reach the manager; it is handed over only once the next
		// bind request is answered.
		assertNull(field(manager, "mInitialInfo"));
		BeyondTouch.signin();
		answer(-1);
		assertTrue(field(manager, "mInitialInfo") != null);
	}

	@Test
	public void signinReportsCancelThenSuccess() {
		BeyondTouch.signin();
		// The first request is the bind (0x202). Answering the sign-in (0x204) with 0,
		// RESULT_CANCELED, reports a cancel.
		assertEquals(0x202, answer(-1));
		assertEquals(0x204, answer(0));
		BeyondTouch.signin();
		answer(-1);
		// The bind was answered with -1 above. Answering the sign-in with -1 and an onlineId makes
		// the stub store player1, which isSignin and getOnlineId then return.
		answer(-1, new Intent().putExtra("onlineId", "player1"));
		assertEquals(Arrays.asList("nativeSigninCanceled()", "nativeSigninSucceeded()"), natives);
		assertTrue(BeyondTouch.isSignin());
		assertEquals("player1", BeyondTouch.getOnlineId());
	}

	@Test
	public void connectReportsFailureThenSuccess() {
		BeyondTouch.connectAndStartGame(new String[] { "NPXS00001_00" });
		answer(-1);
		// Peeking does not consume the request, so the answer below still finds this connect
		// request.
		assertEquals(Arrays.asList("NPXS00001_00"),
				shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayListExtra("titleIds"));
		// Result -2 with detail 0x10 is shown as "(FFFFFFFE, 10)": the result as 32-bit
		// two's-complement hex and the detail in hex.
		assertEquals(0x1ff, answer(-2, new Intent().putExtra("detailError", 0x10)));
		connect();
		assertEquals(Arrays.asList("nativeConnectionFailed(" + ERROR + " (FFFFFFFE, 10))",
				"nativeConnectionSucceeded(PS4, 127.0.0.1)"), natives);
	}

	@Test
	public void emptyTitleListSignsInAndFailedBindStartsNothing() {
		// With no title IDs, the request after the bind is a sign-in (0x204) rather than a
		// connect. Answering it with 1 reports the failure "(1, 0)".
		BeyondTouch.connectAndStartGame(new String[0]);
		answer(-1);
		assertEquals(0x204, answer(1));
		BeyondTouch.signin();
		// Refusing this bind with 0 starts no sign-in and calls no native callback, so only the
		// earlier failure is recorded.
		answer(0);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("nativeSigninFailed(" + ERROR + " (1, 0))"), natives);
	}

	@Test
	public void missingInitialInfoStillLeadsToSignin() {
		// The stub manager throws on a null client ID, yet the sign-in still follows the bind.
		BeyondTouch.setInitialInfo(null, null, 0);
		BeyondTouch.signin();
		answer(-1);
		assertEquals(0x204, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void signinAsAnotherUserNeedsASignedInUser() {
		BeyondTouch.signin();
		answer(-1);
		// Cancels the sign-in after the bind, which leaves the stub with no online ID.
		answer(0);
		BeyondTouch.signinAsAnotherUser();
		// The stub allows this call once bound. An OK answer without onlineId leaves no online ID,
		// so it is reported as a failure with result -1, "(FFFFFFFF, 0)".
		assertEquals(0x205, answer(-1));
		BeyondTouch.signinAsAnotherUser();
		answer(-1, new Intent().putExtra("onlineId", "player2"));
		assertEquals(Arrays.asList("nativeSigninCanceled()", "nativeSigninFailed(" + ERROR + " (FFFFFFFF, 0))",
				"nativeSigninSucceeded()"), natives);
	}

	@Test
	public void libraryExceptionsAreLoggedAndGiveFalseOrNull() {
		// Clears earlier logs so that only the four failures below are counted.
		ShadowLog.clear();
		// Nothing is bound yet. The stub throws from disconnect (not connected) and from isSignin,
		// getOnlineId and signinAsAnotherUser (not bound), and BeyondTouch catches and logs each
		// one under the CompanionUtil tag.
		BeyondTouch.disconnect();
		assertFalse(BeyondTouch.isSignin());
		assertNull(BeyondTouch.getOnlineId());
		BeyondTouch.signinAsAnotherUser();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(4, ShadowLog.getLogsForTag("CompanionUtil").stream()
				.filter(log -> log.msg.startsWith("Failed ")).count());
	}

	@Test
	public void remoteOskClosingReachesTheGame() {
		connect();
		assertTrue(BeyondTouch.openRemoteOsk());
		// An OK answer to the OSK request (0x200) tells the game that the keyboard closed.
		assertEquals(0x200, answer(-1));
		assertEquals("nativeRemoteOskClosed()", natives.get(natives.size() - 1));
	}

	@Test
	public void disconnectReportsItsResult() {
		connect();
		BeyondTouch.disconnect();
		assertEquals(0x201, answer(-1));
		// The stub answers a disconnect with the bare result code, here -1, which appears as
		// FFFFFFFF in the message.
		assertEquals("nativeDisconnected(" + ERROR + " (FFFFFFFF))", natives.get(natives.size() - 1));
	}

	@Test
	public void networkErrorOnTheBoundHandlerDisconnects() throws Exception {
		BeyondTouch.signin();
		((Handler) field(field(activity, "mCompanionManager"), "mHandler")).sendEmptyMessage(512);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("nativeDisconnected(The network connection was lost.)"), natives);
	}

	/** A certificate with the given subject, made by the JDK's keytool in a new key store. */
	private static byte[] certificate(String subject) throws Exception {
		File store = File.createTempFile("debug", ".jks");
		// createTempFile only reserves a unique name. The empty file is deleted so keytool makes a
		// new store rather than failing to read an empty one.
		store.delete();
		keytool(store, "-genkeypair", "-keyalg", "EC", "-dname", subject);
		return keytool(store, "-exportcert");
	}

	private static byte[] keytool(File store, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
				"-keystore", store.getPath(), "-storepass", "password", "-alias", "key"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).start();
		// All output is read before waitFor so a full pipe cannot stall keytool. Without -rfc,
		// -exportcert writes the certificate in DER form to stdout.
		byte[] out = process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
		return out;
	}

	@Test
	public void debuggableOnlyWithTheDebugCertificate() throws Exception {
		PackageInfo info = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName());
		// Each call makes a fresh key, so only the subject separates the two certificates.
		info.signatures = new Signature[] { new Signature(certificate("CN=Android Debug,O=Android,C=US")) };
		assertTrue(BeyondTouch.isDebuggable());
		info.signatures = new Signature[] { new Signature(certificate("CN=Release,O=Torremex,C=MX")) };
		assertFalse(BeyondTouch.isDebuggable());
	}

	@Test
	public void closeDisconnectsAndUnbindsEvenWhenDisconnectFails() {
		connect();
		// While connected, destroy starts both the unbind (0x203) and the disconnect (0x201).
		controller.destroy();
		assertEquals(0x203, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals(0x201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// The fresh activity's bind is refused and it never connects, so the stub's disconnect
		// throws; destroy must still start the unbind.
		launch();
		BeyondTouch.signin();
		answer(0);
		controller.destroy();
		assertEquals(0x203, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}
}
