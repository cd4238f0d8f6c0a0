/*
 * Thin typed wrappers over the app's default SharedPreferences, fetched afresh on every call. A
 * null context makes getters return the supplied default and setters do nothing. Each write uses
 * its own editor and a synchronous commit, so consecutive puts are separate disk writes rather
 * than one batch.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefsHelper {
	public static int getInt(Context context, String key, int defValue) {
		if (context == null) {
			return defValue;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt(key, defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		if (context == null) {
			return defValue;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(key, defValue);
	}

	/**
	 * Removes every key, including the opcode, credentials and phone number that
	 * DialerSettings.resetProfile keeps.
	 */
	public static void clearAll(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void putInt(Context context, String key, int value) {
		if (context == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public static void putString(Context context, String key, String value) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Read by DialerReceiver for the enable_receiver flag and by DialerSettings.hasProfile for the
	 * noprofile flag.
	 */
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		if (context == null) {
			return defValue;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(key, defValue);
	}
}
