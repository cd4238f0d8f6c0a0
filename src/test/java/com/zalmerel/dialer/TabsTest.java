package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends AppTest {
	private static AlertDialog back(Main main) {
		AlertDialog before = latestDialog();
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		// History's list loads behind a progress dialog
		return latestDialog() == before || latestDialog() instanceof ProgressDialog ? null : latestDialog();
	}

	private static boolean locked(Main main) {
		return ReflectionHelpers.getField(main, "tabsLocked");
	}

	/** Job 3 without a profile: five tabs, Settings opens locked and Back asks to exit; once saved, Back unlocks to Dialer. */
	@Test
	public void noProfileLocksTabsOnSettings() {
		Main main = openMain();
		for (String tag : new String[] {"History", "Settings", "Dialer", "Contact", "More"}) {
			assertNotNull(shadowOf(main.tabHost).getSpecByTag(tag));
		}
		assertEquals(1, main.tabHost.getCurrentTab());
		assertEquals("Settings", main.tabHost.getCurrentTabTag());
		assertTrue(locked(main));
		AlertDialog exit = back(main);
		assertEquals("Want to exit?", message(exit));
		exit.cancel();

		PrefsHelper.putBoolean(app, DialerSettings.noProfileKey, true);
		assertNull(back(main));
		assertEquals("Dialer", main.tabHost.getCurrentTabTag());
		assertFalse(locked(main));
	}

	/** Job 3 with a profile: Dialer opens; Back closes the banner first, then returns to Dialer, then asks to exit; Yes ends. */
	@Test
	public void backWalksToDialerAndExits() {
		saveAccount("5550100", "secret");
		Main main = openMain();
		assertEquals("Dialer", main.tabHost.getCurrentTabTag());
		assertFalse(locked(main));
		main.tabHost.setCurrentTab(0);
		main.errorText = "Low balance";
		main.run();
		assertNull(back(main));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, main.errorLayout.getVisibility());
		assertEquals("History", main.tabHost.getCurrentTabTag());
		assertNull(back(main));
		assertEquals("Dialer", main.tabHost.getCurrentTabTag());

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
