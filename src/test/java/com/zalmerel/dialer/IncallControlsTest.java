/*
 * Places an outgoing call through the session, builds the in-call screen from the intent the call
 * started, and works each control while the call is established. icon() tells on from off by the
 * drawable each button was set from. engineMuted() reads the engine's mute flag. key() sends a
 * key-down and returns whether the activity consumed it. The end follows termination through the
 * screen's delayed finish and BringToFrontActivity back to Main.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.component.Ckslibrary;
import com.component.ConnectionState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncallControlsTest extends AppTest {
	private IncallActivity incall;

	private int icon(int id) {
		// getCreatedFromResId gives the resource id the button's drawable was loaded from.
		return shadowOf(((ImageButton) incall.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean padShown() {
		return incall.findViewById(R.id.dtmfpad).getVisibility() == View.VISIBLE;
	}

	private boolean key(int code) {
		return incall.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** The engine's mute state, as the app last set it. */
	private static boolean engineMuted() throws ReflectiveOperationException {
		// mute is private in Ckslibrary, so it is read by reflection on the CallManager.library
		// instance; renaming the field breaks this.
		Field mute = Ckslibrary.class.getDeclaredField("mute");
		mute.setAccessible(true);
		return mute.getBoolean(CallManager.library);
	}

	/** Speaker, mute, DTMF pad (established only, Back hides it), Bluetooth SCO, volume keys, then the call's end. */
	@Test
	public void controlsWorkDuringTheCallAndTheMainScreenReturns() throws Exception {
		registeredMain();
		DialerReceiver.getSession().callNumber("5551234");
		// The screen intent exists once the call is ringing or established, so the screen can be
		// built before the call is established.
		await(() -> CallManager.lastState == ConnectionState.ERinging || CallManager.lastState == ConnectionState.ECallEstablished);
		Intent screen = shadowOf(app).getNextStartedActivity();
		ActivityController<IncallActivity> controller = Robolectric.buildActivity(IncallActivity.class, screen).setup();
		incall = controller.get();
		await(() -> CallManager.lastState == ConnectionState.ECallEstablished);

		click(incall.findViewById(R.id.speaker));
		assertTrue(IncallActivity.speakerOn);
		assertEquals(R.drawable.incall_speaker, icon(R.id.speaker));
		// While the speaker is on, the Bluetooth button leaves bluetoothOn false.
		click(incall.findViewById(R.id.btooth));
		assertFalse(IncallActivity.bluetoothOn);
		click(incall.findViewById(R.id.speaker));
		assertFalse(IncallActivity.speakerOn);
		assertEquals(R.drawable.incall_speaker2, icon(R.id.speaker));

		// Each click on the mic toggles the engine's mute flag: incall_mic shows while muted and
		// incall_mic2 while not.
		click(incall.findViewById(R.id.mic));
		assertTrue(engineMuted());
		assertEquals(R.drawable.incall_mic, icon(R.id.mic));
		click(incall.findViewById(R.id.mic));
		assertFalse(engineMuted());
		assertEquals(R.drawable.incall_mic2, icon(R.id.mic));

		click(incall.findViewById(R.id.btooth));
		assertTrue(IncallActivity.bluetoothOn);
		assertEquals(R.drawable.incall_btooth, icon(R.id.btooth));
		// With Bluetooth on, the speaker button leaves the speaker off, so the two never end up on
		// together.
		click(incall.findViewById(R.id.speaker));
		assertFalse(IncallActivity.speakerOn);
		click(incall.findViewById(R.id.btooth));
		assertFalse(IncallActivity.bluetoothOn);
		assertEquals(R.drawable.incall_btooth2, icon(R.id.btooth));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Each volume key is consumed and moves the voice-call stream one step: 3 goes up to 4,
		// then two presses down bring it to 2.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		click(incall.findViewById(R.id.dtmf));
		assertTrue(padShown());
		// Back is consumed to hide the pad instead of leaving the screen.
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertFalse(padShown());

		synchronized (DialerReceiver.getSession()) {
			// The queue is emptied so that the next check sees only the activity start that ending
			// the call makes.
			shadowOf(app).clearNextStartedActivities();
		}
		click(incall.findViewById(R.id.button_end_call));
		await(() -> !CallManager.callActive);
		synchronized (DialerReceiver.getSession()) {
			// Ending the call starts IncallActivity again.
			assertEquals(IncallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// The pause and resume let the screen show "Call Terminated". After termination the DTMF
		// button no longer opens the pad.
		controller.pause().resume();
		assertEquals("Call Terminated", ((TextView) incall.findViewById(R.id.incall_state)).getText().toString());
		click(incall.findViewById(R.id.dtmf));
		assertFalse(padShown());
		// Within two seconds the screen finishes and starts BringToFrontActivity, which starts
		// Main and finishes itself.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(incall.isFinishing());
		Intent front = shadowOf(app).getNextStartedActivity();
		assertEquals(BringToFrontActivity.class.getName(), front.getComponent().getClassName());
		BringToFrontActivity bring = Robolectric.buildActivity(BringToFrontActivity.class, front).setup().get();
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(bring.isFinishing());
	}
}
