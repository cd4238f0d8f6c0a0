/*
 * Simulates incoming calls by feeding ECallReceiving with the caller's number to the engine
 * singleton, then follows each call to its call-log row. registered() sets the ring volume and
 * gives Robolectric's media player an entry for the default ringtone. incomingCall() builds the
 * screen from the started intent and checks its ringing state. lastLogged() waits until no call is
 * active, then reads the single log row inside the session's monitor.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.component.ConnectionState;
import com.zalmerel.dialer.calllog.CallEntry;
import com.zalmerel.dialer.calllog.CallLogDb;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncomingCallTest extends AppTest {
	/** Registers (registeredMain waits for the engine's last connect answer) and sets the ring volume. */
	private void registered(int ringVolume) {
		registeredMain();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
		// MediaInfo(3000, 0) gives the default ringtone a 3000 ms duration and no preparation
		// delay, so the media player can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private IncallActivity incomingCall(String number) {
		CksNativeLibrary.getInstance().UpdateDialerState(ConnectionState.ECallReceiving.code, number);
		IncallActivity incall = Robolectric.buildActivity(IncallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(number, ((TextView) incall.findViewById(R.id.incall_number)).getText().toString());
		assertEquals("Ringing...", ((TextView) incall.findViewById(R.id.incall_state)).getText().toString());
		assertEquals(View.VISIBLE, incall.findViewById(R.id.button_accept_call).getVisibility());
		return incall;
	}

	/** The call log's only row, once the call has ended and been logged. */
	private CallEntry lastLogged() {
		await(() -> !CallManager.callActive);
		synchronized (DialerReceiver.getSession()) {
			CallLogDb db = new CallLogDb(app).open();
			Vector<CallEntry> calls = db.getLastCalls();
			db.close();
			assertEquals(1, calls.size());
			return calls.get(0);
		}
	}

	/** A call comes in: it rings, shows Accept, is recorded missed; Accept establishes it, logged incoming. */
	@Test
	public void acceptedCallIsLoggedIncoming() {
		registered(5);
		IncallActivity incall = incomingCall("5551234");
		Ringtone ringtone = CallManager.ringtone;
		assertTrue(ringtone.isPlaying());
		// The call is recorded as missed while it rings; it becomes incoming only once it is
		// accepted.
		assertEquals(CallLog.Calls.MISSED_TYPE, CallManager.currentCall.type);

		click(incall.findViewById(R.id.button_accept_call));
		// Accept hides its button at once, but the ringtone stops only once the call is
		// established.
		assertEquals(View.GONE, incall.findViewById(R.id.button_accept_call).getVisibility());
		await(() -> CallManager.lastState == ConnectionState.ECallEstablished);
		assertFalse(ringtone.isPlaying());
		assertTrue(CallManager.callEstablished);

		click(incall.findViewById(R.id.button_end_call));
		CallEntry call = lastLogged();
		assertEquals(CallLog.Calls.INCOMING_TYPE, call.type);
		assertEquals("5551234", call.number);
		assertTrue(call.duration > 0);
	}

	/** With the ring volume at 0 no ringtone plays; a call the caller ends unanswered stays missed. */
	@Test
	public void unansweredCallStaysMissed() {
		registered(0);
		incomingCall("5559876");
		// With the ring volume at 0 no ringtone is created at all, so the field stays null.
		assertNull(CallManager.ringtone);
		// Going straight back to Registered without an accept ends the call as the caller would.
		// It stays missed with a duration of 0.
		CksNativeLibrary.getInstance().UpdateDialerState(ConnectionState.ERegistered.code, "");
		CallEntry call = lastLogged();
		assertEquals(CallLog.Calls.MISSED_TYPE, call.type);
		assertEquals("5559876", call.number);
		assertEquals(0, call.duration);
	}
}
