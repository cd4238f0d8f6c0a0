/*
 * Checks Main's tab bar and Back handling with and without a saved profile. tap sends a real down
 * and up touch to a tab indicator, so it takes a user's path and is subject to the lock, unlike
 * setCurrentTab; locked reads Main's private tabsLocked field by reflection. back presses Back and
 * returns only a new alert dialog, so null means Back moved between tabs or closed something
 * instead of asking to exit.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends AppTest {
	private static AlertDialog back(Main main) {
		// The dialog shown before Back is kept so an older dialog is not taken for one Back
		// opened.
		AlertDialog before = latestDialog();
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		// History's list loads behind a progress dialog
		return latestDialog() == before || latestDialog() instanceof ProgressDialog ? null : latestDialog();
	}

	private static boolean locked(Main main) {
		// The field is read by name, so renaming it in Main breaks this helper only at run time.
		return ReflectionHelpers.getField(main, "tabsLocked");
	}

	/** A user's tap on the tab's indicator in the bar. */
	private static void tap(Main main, int tab) {
		View indicator = main.tabHost.getTabWidget().getChildTabViewAt(tab);
		// Aims at the indicator's centre so the touch falls inside its bounds.
		float x = indicator.getWidth() / 2f, y = indicator.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, well short of a long press, so it counts as a
		// click.
		indicator.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Job 3 without a profile: five tabs in the bar, Settings opens locked against taps and Back asks to exit; once saved, Back unlocks to Dialer. */
	@Test
	public void noProfileLocksTabsOnSettings() {
		Main main = openMain();
		assertEquals(5, main.tabHost.getTabWidget().getTabCount());
		assertEquals("Settings", main.tabHost.getCurrentTabTag());
		assertTrue(locked(main));
		// Tab 2 is Dialer; the tap is ignored while the bar is locked.
		tap(main, 2);
		assertEquals("Settings", main.tabHost.getCurrentTabTag());
		AlertDialog exit = back(main);
		assertEquals("Want to exit?", message(exit));
		exit.cancel();

		// With the profile flag set, Back leaves Settings for Dialer without a dialog and unlocks
		// the bar.
		PrefsHelper.putBoolean(app, DialerSettings.noProfileKey, true);
		assertNull(back(main));
		assertEquals("Dialer", main.tabHost.getCurrentTabTag());
		assertFalse(locked(main));
		tap(main, 4);
		assertEquals("More", main.tabHost.getCurrentTabTag());
	}

	/** Job 3 with a profile: Dialer opens; Back closes the banner first, then returns to Dialer, then asks to exit; Yes ends. */
	@Test
	public void backWalksToDialerAndExits() {
		saveAccount("5550100", "secret");
		Main main = openMain();
		assertEquals("Dialer", main.tabHost.getCurrentTabTag());
		assertFalse(locked(main));
		tap(main, 4);
		assertEquals("More", main.tabHost.getCurrentTabTag());
		tap(main, 2);
		assertEquals("Dialer", main.tabHost.getCurrentTabTag());
		tap(main, 0);
		assertEquals("History", main.tabHost.getCurrentTabTag());
		// Setting errorText and running Main shows the error banner; the next Back hides it
		// instead of changing tab.
		main.errorText = "Low balance";
		main.run();
		assertNull(back(main));
		// Advancing the looper one second lets delayed work run before the banner's visibility is
		// checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, main.errorLayout.getVisibility());
		assertEquals("History", main.tabHost.getCurrentTabTag());
		assertNull(back(main));
		assertEquals("Dialer", main.tabHost.getCurrentTabTag());

		// The override flag and a session are set so the exit's cleanup can be seen: service
		// stopped, session null, flag cleared.
		CallManager.overrideMccMnc = true;
		DialerReceiver.getSession();
		AlertDialog exit = back(main);
		assertEquals("Want to exit?", message(exit));
		assertFalse(main.isFinishing());
		click(exit.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(CksTabService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(DialerReceiver.session);
		assertFalse(CallManager.overrideMccMnc);
		assertTrue(main.isFinishing());
	}
}
