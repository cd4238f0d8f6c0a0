/*
 * Holds the listener told about permission outcomes and the five runtime permissions it covers,
 * plus two static per-permission counters sized to that list.
 */
package com.zalmerel.dialer;

import android.Manifest;

public final class PermissionHelper {
	ConnectionListener listener;
	boolean permanentlyDenied = false;
	static String[] permissions = {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.CALL_PHONE
	};

	static int[] rationaleCounts = new int[5];
	static int[] noRationaleCounts = new int[permissions.length];

	public PermissionHelper(ConnectionListener callback) {
		listener = callback;
	}
}
