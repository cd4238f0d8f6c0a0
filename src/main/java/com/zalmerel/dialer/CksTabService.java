/*
 * Shows one ongoing notification that is rebuilt from the "state" and "base" extras on every start
 * command. The static instance is set in onCreate and cleared in onDestroy, so other code can
 * reach the service and its context without binding. The connectivity receiver is registered and
 * unregistered in step with that instance.
 */
package com.zalmerel.dialer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.component.ConnectionState;

/**
 * Foreground service that keeps the dialer running. Its notification shows the current state and,
 * while a call is established, the call's timer. While it runs, DialerReceiver gets connectivity
 * changes; the first (sticky) broadcast starts authentication.
 */
public final class CksTabService extends Service {
	private static final String CHANNEL_ID = "cks_service";
	private static CksTabService instance;
	private final DialerReceiver receiver = new DialerReceiver();

	public static CksTabService getInstance() {
		return instance;
	}

	/**
	 * The service's context, or null while it does not run.
	 */
	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is read without a null check; START_NOT_STICKY below keeps the system from
		// restarting the service with a null intent. A missing "state" falls back to
		// CallManager.lastState, and the value must be a valid index into ConnectionState.values()
		// below.
		int state = intent.getIntExtra("state", CallManager.lastState.ordinal());
		// "base" is the call's start in elapsedRealtime, or -1 without an established call.
		long base = intent.getLongExtra("base", -1);

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(ConnectionState.values()[state].name())
				.setOngoing(true);

		// Converts the elapsedRealtime start into wall-clock time for the chronometer: if
		// elapsedRealtime is 100000 and base is 40000, the call has run 60000 ms, so when is now
		// minus 60000 and the notification counts on from 1:00.
		if (base >= 0) {
			builder.setUsesChronometer(true)
					.setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - base));
		} else {
			builder.setShowWhen(false);
		}

		// The id is always 1, so every start command replaces the one notification instead of
		// adding another.
		startForeground(1, builder.build());
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
