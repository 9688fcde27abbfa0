/*
 * Launches BeyondTouch as Android does, through create, start, resume and visible, under
 * Robolectric. It prints the audio focus request it made and the stream its volume keys control,
 * then destroys the activity so that its close path also runs.
 */
package com.torremex.beyondtouch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

/** The start: launches BeyondTouch as Android does, then closes it. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() {
		ActivityController<BeyondTouch> controller = Robolectric.buildActivity(BeyondTouch.class).setup();
		AudioManager am = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioManager.AudioFocusRequest focus = shadowOf(am).getLastAudioFocusRequest();
		System.out.println("BeyondTouch is resumed and holds audio focus: stream " + focus.streamType
				+ ", gain " + focus.durationHint + ", volume keys on stream " + controller.get().getVolumeControlStream());
		// Destroying runs onDestroy, which starts the manager's unbind request.
		controller.destroy();
	}
}
