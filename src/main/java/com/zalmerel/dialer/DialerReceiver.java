/*
 * Reacts to connectivity and phone-state broadcasts by steering one shared CallManager kept in a
 * static field. getSession creates that manager lazily. resetSession tears it down: it detaches
 * the auth listener, stops audio, shuts the native library and restores CallManager's static call
 * state, so the next getSession starts fresh. onReceive restarts authentication or disconnects on
 * network changes. It also holds, resumes or cancels an active call as the phone's own call state
 * changes.
 */
package com.zalmerel.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalmerel.dialer.auth.AuthManager;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.component.ConnectionState;

public final class DialerReceiver extends BroadcastReceiver {
	public static CallManager session;

	/**
	 * Synchronized with getSession so a teardown and a lazy creation cannot interleave.
	 * CallManager's static fields are reset one by one because they outlive the instance being
	 * dropped.
	 */
	public static synchronized void resetSession() {
		if (session == null) {
			return;
		}
		CallManager manager = session;
		if (manager.authHandler != null) {
			AuthManager auth = manager.authHandler;
			if (auth.library != null) {
				auth.library.addAuthResponseListener(null);
			}
			manager.authHandler = null;
		}
		if (manager.callAudio != null) {
			manager.callAudio.stop();
			manager.callAudio = null;
		}
		if (CallManager.library != null) {
			CallManager.library.onExit();
			CallManager.library = null;
		}
		CallManager.lastState = ConnectionState.EAccessPoint;
		CallManager.stateInfo = "";
		CallManager.callActive = false;
		CallManager.incomingCall = false;
		CallManager.balance = "";
		CallManager.currentCall = null;
		manager.listener = null;
		session = null;
	}

	public static synchronized CallManager getSession() {
		if (session == null) {
			session = new CallManager();
		}
		return session;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			if (session == null) {
				session = getSession();
			}
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noNetwork = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// A lost network, an active call, an unknown state, or a state in the
				// authenticate-register sequence all trigger a full drop and re-authentication.
				if (noNetwork || session == null || CallManager.callActive || CallManager.lastState == null || CallManager.lastState == ConnectionState.EAuthenticating || CallManager.lastState == ConnectionState.ERegistering || CallManager.lastState == ConnectionState.ERegistered) {
					CallManager.connectionLost();
					AuthManager.getCallback().restartAuth();
				}
				else if (context != null) {
					// The enable_receiver flag makes the first qualifying change restart
					// authentication and set the flag; later changes only disconnect the session.
					boolean reconnectAfterPermission = PrefsHelper.getBoolean(context, "enable_receiver", false);
					if (reconnectAfterPermission) {
						session.disconnect();
					}
					else {
						AuthManager.getCallback().restartAuth();
						PrefsHelper.putBoolean(context, "enable_receiver", true);
					}
				}
				else {
					session.disconnect();
				}
			}
			else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
				// data state changes are ignored
			}
			else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				// Runs once: every break leaves straight away, and the first one skips all
				// handling when the intent carries a true boolean extra keyed by the app's name.
				while (true) {
					if (intent.getBooleanExtra(context.getString(R.string.app_name), false)) {
						break;
					}
					String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					// A ringing system call puts the active call on hold, returning to idle
					// resumes it, and going off-hook cancels it.
					if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						if (CallManager.callActive) {
							CksNativeLibrary.getInstance().SetHold(true);
						}
					}
					else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						if (CallManager.callActive) {
							CksNativeLibrary.getInstance().SetHold(false);
						}
					}
					else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						if (CallManager.callActive) {
							CksNativeLibrary.getInstance().CancelCall();
						}
					}
					break;
				}
			}
			else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			}
		} catch (Exception e) {
			// Exceptions such as a null action throwing at action.equals are logged and swallowed
			// here.
			Log.e("onReceive", e.toString());
		}
	}
}
