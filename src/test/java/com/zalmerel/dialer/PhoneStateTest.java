/*
 * Sends the system's phone-state and connectivity broadcasts to the app and checks how its
 * receiver treats an active VoIP call and the engine's registration. Call states are injected
 * through CksNativeLibrary.UpdateDialerState, which the test expects to set CallManager.callActive
 * at once; the hold flag is read back from the engine through AuthTest.engine. Each phone-state
 * broadcast is followed by idling the main looper so the receiver has run before anything is
 * asserted.
 */
package com.zalmerel.dialer;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.component.ConnectionState;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PhoneStateTest extends AppTest {

	/** The system's phone-state broadcast; appTagged marks one the receiver skips. */
	private void phoneState(String state, boolean appTagged) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (appTagged) {
			intent.putExtra(app.getString(R.string.app_name), true);
		}
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private static boolean held() {
		// Reads the engine's hold flag; the cast expects the engine to answer this key with a
		// Boolean.
		return (Boolean) AuthTest.engine("hold");
	}

	/** Job 17: a GSM call ringing holds the VoIP call, idle releases it, off-hook cancels it. */
	@Test
	public void gsmCallHoldsReleasesAndCancelsVoipCall() {
		registeredMain();
		// Without an active VoIP call, a ringing GSM call has nothing to hold.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, false);
		assertFalse(held());

		CksNativeLibrary.getInstance().UpdateDialerState(ConnectionState.ECallReceiving.code, "5550111");
		assertTrue(CallManager.callActive);
		// The tagged broadcast is skipped, so the call stays unheld until the untagged one
		// arrives.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, true);
		assertFalse(held());
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, false);
		assertTrue(held());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, false);
		assertFalse(held());
		// Off-hook means the GSM call was answered, so the VoIP call is ended and the engine is
		// expected to fall back to registered.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, false);
		await(() -> !CallManager.callActive);
		assertEquals(ConnectionState.ERegistered, CallManager.lastState);
	}

	/** DialerReceiver: the first connectivity broadcast restarts auth and sets "enable_receiver", later ones disconnect; registered or in a call, connection lost and restart. */
	@Test
	public void connectivityBroadcastsRestartOrDisconnect() {
		saveAccount("5550100", "secret");
		// awaitBalanceUrl later waits for this same value, which shows that the restarted
		// authentication ran to the end.
		System.setProperty("component.balanceUrl", "end");
		openMain();
		connectivityChanged(true);
		assertTrue(PrefsHelper.getBoolean(app, "enable_receiver", false));
		AuthTest.awaitBalanceUrl("end");
		assertTrue(CksNativeLibrary.getInstance().IsReady());

		// With the flag false and the receiver already enabled, a further broadcast disconnects
		// the engine instead of restarting it, and the balance is left as it was.
		PrefsHelper.putBoolean(app, DialerSettings.noProfileKey, false);
		CallManager.balance = "1.00";
		connectivityChanged(true);
		assertFalse(CksNativeLibrary.getInstance().IsReady());
		assertEquals("1.00", CallManager.balance);

		// Flag true and state unregistered: the broadcast counts as a lost connection, so the
		// balance is cleared and authentication restarts, this time answering with end2.
		PrefsHelper.putBoolean(app, DialerSettings.noProfileKey, true);
		System.setProperty("component.balanceUrl", "end2");
		CksNativeLibrary.getInstance().UpdateDialerState(ConnectionState.EUnregistered.code, "");
		connectivityChanged(true);
		assertEquals("", CallManager.balance);
		AuthTest.awaitBalanceUrl("end2");
		assertTrue(CksNativeLibrary.getInstance().IsReady());

		PrefsHelper.putBoolean(app, DialerSettings.noProfileKey, false);
		// With the flag false again and a call ringing in, the broadcast must leave the engine not
		// ready.
		CksNativeLibrary.getInstance().UpdateDialerState(ConnectionState.ECallReceiving.code, "5550111");
		assertTrue(CallManager.callActive);
		connectivityChanged(true);
		assertFalse(CksNativeLibrary.getInstance().IsReady());
	}
}
