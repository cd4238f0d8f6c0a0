/*
 * Checks DialerSettings' version comparison, update check and profile reset against the app's
 * default shared preferences, where the recorded store version sits under
 * "lastdialerversionupdate". newer() records a version and asks whether it beats the installed
 * 6.16.
 */
package com.zalmerel.dialer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DialerSettingsTest extends AppTest {
	private boolean newer(String recorded) {
		PrefsHelper.putString(app, "lastdialerversionupdate", recorded);
		return DialerSettings.isNewerDialerVersion(app);
	}

	/** A recorded version is newer than the installed 6.16 only by a higher major, or the same major and a higher minor. */
	@Test
	public void newerDialerVersionComparesMajorThenMinor() {
		// With nothing recorded, nothing counts as newer.
		assertFalse(DialerSettings.isNewerDialerVersion(app));
		assertTrue(newer("6.17"));
		assertTrue(newer("7.0"));
		// "6.16.9" has the same major and minor as 6.16, so the third part is ignored and it is
		// not newer.
		assertFalse(newer("6.16.9"));
		assertFalse(newer("6.15"));
		assertFalse(newer("5.99"));
		// Malformed versions return false rather than throw: "7" has no minor and ".9" has an
		// empty major.
		assertFalse(newer("7"));
		assertFalse(newer(".9"));
		// A null context gives false.
		assertFalse(DialerSettings.isNewerDialerVersion(null));
	}

	/** An update is needed unless the store version is the one already recorded (case ignored). */
	@Test
	public void versionUpdateNeededUnlessAlreadyRecorded() {
		// With no recorded version, or an empty one, an update is needed.
		assertTrue(DialerSettings.needsVersionUpdate(app, "6.17"));
		PrefsHelper.putString(app, "lastdialerversionupdate", "");
		assertTrue(DialerSettings.needsVersionUpdate(app, "6.17"));
		PrefsHelper.putString(app, "lastdialerversionupdate", "6.17-Beta");
		assertFalse(DialerSettings.needsVersionUpdate(app, "6.17-beta"));
		assertTrue(DialerSettings.needsVersionUpdate(app, "6.18"));
		// A null context gives false, whatever version is passed.
		assertFalse(DialerSettings.needsVersionUpdate(null, "6.18"));
	}

	/** resetProfile keeps opcode, username, password and phone (absent ones as 0 or ""), drops the rest, marks the profile. */
	@Test
	public void resetProfileKeepsOnlyTheAccount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		saveAccount("5550100", "secret");
		PrefsHelper.putBoolean(app, DialerSettings.noProfileKey, false);
		// The dialer info saved here must be dropped by the reset, while the account values
		// survive.
		DialerSettings.saveDialerInfo(app, "Operator", "3333", "Footer", 99L);
		DialerSettings.resetProfile(app);
		assertEquals(1, prefs.getInt(DialerSettings.opcodeKey, -1));
		assertEquals("5550100", prefs.getString(DialerSettings.usernameKey, null));
		assertEquals("secret", prefs.getString(DialerSettings.passwordKey, null));
		assertEquals("123456789", prefs.getString(DialerSettings.phoneNoKey, null));
		assertTrue(DialerSettings.hasProfile(app));
		// Five entries remain: opcode, username, password, phone and the profile marker.
		assertEquals(5, prefs.getAll().size());

		// Even from empty preferences the reset writes all five entries, with 0 for the opcode and
		// "" for the strings.
		prefs.edit().clear().commit();
		DialerSettings.resetProfile(app);
		assertEquals(0, prefs.getInt(DialerSettings.opcodeKey, -1));
		assertEquals("", prefs.getString(DialerSettings.usernameKey, null));
		assertEquals("", prefs.getString(DialerSettings.phoneNoKey, null));
		assertEquals(5, prefs.getAll().size());
	}
}
