/*
 * Starts Main under Robolectric with a chosen stored version string, a nonzero opcode cache and a
 * nonzero auth time, then checks what start-up did to them and to the dialog it shows. start seeds
 * the shared preferences before building the activity, because Main reads them during setup; app
 * and the dialog helpers come from AppTest. The second test also starts the service and opens a
 * session before the dialog's button is pressed, so the stop and the reset it expects can be
 * observed.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainStartTest extends AppTest {
	/**
	 * Seeds the cache with 7 and the auth time with 1234 so a reset to 0 can be told apart from an
	 * untouched value; commit writes synchronously, before the activity reads it.
	 */
	private Main start(String storedVersion) {
		PrefsHelper.putString(app, "dialerversion", storedVersion);
		PrefsHelper.putInt(app, DialerSettings.cacheOpcodeKey, 7);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(DialerSettings.authTimeKey, 1234L).commit();
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Job 2: a new version is recorded and resets the opcode cache and auth time; the same version keeps them. */
	@Test
	public void versionChangeResetsCaches() {
		// A stored version older than the build's 6.16.0 must trigger the reset, and the build's
		// version must be recorded in its place.
		start("6.15.0");
		assertEquals("6.16.0", PrefsHelper.getString(app, "dialerversion", ""));
		assertEquals(0, PrefsHelper.getInt(app, DialerSettings.cacheOpcodeKey, -1));
		assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(app).getLong(DialerSettings.authTimeKey, -1));

		// start seeds 7 and 1234 again; with the stored version equal to the build's, both must
		// survive start-up.
		start("6.16.0");
		assertEquals(7, PrefsHelper.getInt(app, DialerSettings.cacheOpcodeKey, -1));
		assertEquals(1234L, PreferenceManager.getDefaultSharedPreferences(app).getLong(DialerSettings.authTimeKey, -1));
	}

	/** Job 2 on this build: the integrity check fails, "Internal Error!" stops the service, resets the session, finishes. */
	@Test
	public void integrityErrorStopsAndFinishes() {
		// With an empty stored version, start-up is expected to show the error dialog and start
		// neither a service nor another activity until it is answered.
		Main main = start("");
		AlertDialog dialog = latestDialog();
		assertEquals("Internal Error!", title(dialog));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The service and session are created here so the positive button has something to stop
		// and clear.
		startService();
		DialerReceiver.getSession();
		assertFalse(main.isFinishing());
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(CksTabService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(DialerReceiver.session);
		assertTrue(main.isFinishing());
	}
}
