/*
 * Exercises Main's dial pad and the outgoing call path. keys() clicks buttons in order, longKey()
 * long-presses a button and idles the main looper, and typed() reads the number field. The call
 * test registers ContactsTest's fake provider so the number lookup finds a name. It waits on
 * CallManager's static state and reads that state and the call log while holding the session
 * object's monitor.
 */
package com.zalmerel.dialer;

import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.component.ConnectionState;
import com.zalmerel.dialer.calllog.CallEntry;
import com.zalmerel.dialer.calllog.CallLogDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialTest extends AppTest {
	private Main main;

	private void keys(int... ids) {
		for (int id : ids) {
			click(main.findViewById(id));
		}
	}

	private void longKey(int id) {
		main.findViewById(id).performLongClick();
		ShadowLooper.idleMainLooper();
	}

	private String typed() {
		return ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).getText().toString();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Keypad: digits, * and #, + only first, delete, clear, add-contact intent (none for an empty number). */
	@Test
	public void keypadEditsTheNumber() {
		main = registeredMain();
		// With the number empty, Add starts no activity.
		keys(R.id.dialpadAdd);
		assertNull(shadowOf(app).getNextStartedActivity());
		keys(R.id.dialpad5);
		// The caret is after "5", so the long press adds nothing. A plus sign goes in only at
		// position 0, as the next long press shows, and a long press at position 2 again adds
		// nothing.
		longKey(R.id.dialpad0);
		assertEquals("5", typed());
		((EditText) main.findViewById(R.id.EditTextPhoneNumber)).setSelection(0);
		longKey(R.id.dialpad0);
		assertEquals("+5", typed());
		((EditText) main.findViewById(R.id.EditTextPhoneNumber)).setSelection(2);
		longKey(R.id.dialpad0);
		keys(R.id.dialpad0, R.id.dialpadStar, R.id.dialpad9, R.id.dialpadPound, R.id.dialpad8);
		assertEquals("+50*9#8", typed());
		// Delete removes the last character: "+50*9#8" becomes "+50*9#".
		keys(R.id.dialpadDelete);
		assertEquals("+50*9#", typed());
		keys(R.id.dialpadAdd);
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
		// The tel: URI carries the number exactly as typed, including * and #.
		assertEquals("tel:+50*9#", add.getDataString());
		// A long press on Delete clears the whole field.
		longKey(R.id.dialpadDelete);
		assertEquals("", typed());
	}

	/** Call while Registered: name looked up, engine call, in-call screen and timer, End, logged outgoing; Call on empty refills it. */
	@Test
	public void callIsPlacedTimedEndedAndLogged() {
		Robolectric.setupContentProvider(ContactsTest.Contacts.class, ContactsContract.AUTHORITY);
		main = registeredMain();
		longKey(R.id.dialpad0);
		// The engine's call and the log both carry "551", without the * typed among the digits.
		keys(R.id.dialpad5, R.id.dialpad5, R.id.dialpadStar, R.id.dialpad1, R.id.dialpadCall);
		// Right after Call the name comes from the provider unchanged, pipe included.
		assertEquals("Ann|Lee", text(main, R.id.dialerContact));
		await(() -> CallManager.lastState == ConnectionState.ECallEstablished);
		// currentCall is read inside the session's monitor, the same object every state read in
		// these tests holds.
		synchronized (DialerReceiver.getSession()) {
			assertEquals("551", CallManager.currentCall.number);
		}
		// The in-call screen is not started by hand: it is built from the intent the call started.
		ActivityController<IncallActivity> screen = Robolectric.buildActivity(IncallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		IncallActivity incall = screen.get();
		assertEquals("Ann|Lee", text(incall, R.id.incall_name));
		assertEquals("551", text(incall, R.id.incall_number));
		assertEquals("Call Established", text(incall, R.id.incall_state));
		assertEquals("00:00", text(incall, R.id.callElapsed));
		// After 65 seconds of looper time, restarting the screen refreshes the timer. It shows
		// "01:05", minutes then seconds.
		ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
		screen.pause().stop().restart().start().resume();
		assertEquals("01:05", text(incall, R.id.callElapsed));

		click(incall.findViewById(R.id.button_end_call));
		// The call log is read only after the call is no longer active. It then holds one outgoing
		// row with the number, the looked-up name and a positive duration.
		await(() -> !CallManager.callActive);
		synchronized (DialerReceiver.getSession()) {
			CallLogDb db = new CallLogDb(app).open();
			List<CallEntry> calls = db.getDialedCalls();
			db.close();
			assertEquals(1, calls.size());
			assertEquals(CallLog.Calls.OUTGOING_TYPE, calls.get(0).type);
			assertEquals("551", calls.get(0).number);
			assertEquals("Ann|Lee", calls.get(0).name);
			assertTrue(calls.get(0).duration > 0);
		}

		longKey(R.id.dialpadDelete);
		// Call with an empty field fills in the last dialled number and its name.
		keys(R.id.dialpadCall);
		assertEquals("551", typed());
		assertEquals("Ann|Lee", text(main, R.id.dialerContact));
	}
}
