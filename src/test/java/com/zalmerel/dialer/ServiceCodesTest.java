/*
 * Exercises the dialer's hidden service codes by typing each one into the Dialer's number field
 * and pressing Call, then reading the toasts, dialogs, preferences and CallManager flags they
 * change. Codes act only after on() has dialled the enabling code, and the first test checks that
 * before that they leave flags, dialogs and the stored name untouched. Several codes open a
 * confirmation dialog answered through press, which always acts on the latest dialog; others
 * reconnect the engine, which dialAndReconnect detects by the saved dialer name.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmerel.dialer.auth.AuthManager;
import com.zalmerel.dialer.calllog.CallLogDb;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceCodesTest extends AppTest {
	/**
	 * Each test assigns it before using any helper; phone and dial reach the Dialer fragment and
	 * keypad through it.
	 */
	private Main main;

	@After
	public void resetForceAuth() {
		// CallManager's flags are static and outlive a test, so a forced auth set by *#00*3# would
		// otherwise leak into the next one.
		CallManager.forceAuth = false;
	}

	private EditText phone() {
		return (EditText) main.getSupportFragmentManager().findFragmentByTag("Dialer").getView().findViewById(R.id.EditTextPhoneNumber);
	}

	/** Types a code on the Dialer and presses the Dialpad's Call key. */
	private void dial(String code) {
		phone().setText(code);
		click(main.findViewById(R.id.dialerFragmentKeypad).findViewById(R.id.dialpadCall));
	}

	private void on() {
		dial("*#000777#");
		// Checking the switch here means a later failure is not caused by codes still being off.
		assertTrue(CallManager.hotKeysEnabled);
	}

	private static void press(int button) {
		// Acts on whichever dialog was shown last, so the dialog meant must be the newest one.
		click(latestDialog().getButton(button));
	}

	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.formattedText)).getText().toString();
	}

	private String pref(String key) {
		return PrefsHelper.getString(app, key, "");
	}

	/** Reconnects with the code and waits for the engine's new answer to be saved. */
	private void dialAndReconnect(String code, String name) {
		// A distinct name per call lets the wait tell this reconnect's answer apart from the name
		// stored before it.
		System.setProperty("component.dialerName", name);
		dial(code);
		await(() -> name.equals(pref(DialerSettings.dialerNameKey)));
	}

	/** Job 16: *#000777# / *#000770# turn the codes on and off; off, a code has no effect. */
	@Test
	public void codesWorkOnlyWhenTurnedOn() {
		saveAccount("5550100", "secret");
		main = openMain();
		// A known name lets the test see that no code cleared or replaced it while codes are off.
		PrefsHelper.putString(app, DialerSettings.dialerNameKey, "Operator");
		// The dialog start-up left showing; every disabled code must keep it the latest, that is,
		// open no dialog of its own.
		Dialog shown = ShadowDialog.getLatestDialog();
		// The field is checked only for codes outside this list, and those must clear it even
		// while codes are off.
		List<String> keepsField = Arrays.asList("*#05*3#", "*#05*4#", "*#05*0#");
		for (String code : new String[] {"*#0101#", "*#02#", "*#020#", "*#021#", "*#03#", "*#06*1*310*260#", "*#06*0#",
				"*#05*3#", "*#05*4#", "*#05*0#", "*#05*5#", "*#00*1#", "*#00*2#", "*#00*3#", "*#0102#", "*#0103#"}) {
			dial(code);
			if (!keepsField.contains(code)) {
				assertEquals(code, "", phone().getText().toString());
			}
			assertSame(code, shown, ShadowDialog.getLatestDialog());
		}
		// None of the flags the codes control may have turned on.
		assertFalse(CallManager.overrideMccMnc || CallManager.forceAuth || CallManager.resetAddresses || CallManager.customAuthIp || CallManager.customDnsIp);
		assertEquals("Operator", pref(DialerSettings.dialerNameKey));
		// The disabled codes are also silent: no toast at all.
		assertNull(ShadowToast.getLatestToast());

		on();
		// Turning codes on toasts and clears the field.
		assertEquals("Hot key Enabled", ShadowToast.getTextOfLatestToast());
		assertEquals("", phone().getText().toString());
		dial("*#05*3#");
		assertTrue(CallManager.customAuthIp);
		// After turning off, *#05*4# must leave the custom DNS flag false, showing codes are
		// ignored again.
		dial("*#000770#");
		assertFalse(CallManager.hotKeysEnabled);
		assertEquals("Hot key Disabled", ShadowToast.getTextOfLatestToast());
		dial("*#05*4#");
		assertFalse(CallManager.customDnsIp);
	}

	/** The codes that show information: code list, internal/runtime details, diagnostics, loop-back state and switches. */
	@Test
	public void showsInformationAndSwitchesLoopBack() {
		main = registeredMain();
		on();
		dial("*#000000#");
		assertEquals("List of all hashcodes", title(latestDialog()));
		// The list numbers each code, and entry 14 must be *#0101#, so adding a code earlier in
		// the list breaks this check.
		assertTrue(text(latestDialog()).contains("\n14. *#0101# --> "));
		dial("*#00*1#");
		assertEquals("Internal Details", title(latestDialog()));
		assertTrue(text(latestDialog()).contains("Component version : 1.0"));
		dial("*#00*2#");
		assertEquals("Runtime Details", title(latestDialog()));
		assertTrue(text(latestDialog()).contains("Username : 5550100"));

		dial("*#03#");
		// The diagnostics message fills in asynchronously; once it contains the profile ID line it
		// is complete.
		await(() -> message(latestDialog()).contains("Profile ID: "));
		// The message starts with the auth, VPN and first DNS addresses joined with no separator
		// after the label.
		assertTrue(message(latestDialog()).startsWith("Auth Ip : " + CallManager.library.GetAuthAddress() + CallManager.library.GetVpnAddress() + DialerConfig.dnsAddresses[0]));

		// Each pair is a code and the message it must show; *#02# only reports the state, while
		// *#021# and *#020# ask to change it.
		String[][] loop = {{"*#02#", "Loop Back is currently disable."}, {"*#021#", "Want to Enable Loop Back?"},
				{"*#02#", "Loop Back is currently enable."}, {"*#020#", "Want to Disable Loop Back?"}, {"*#02#", "Loop Back is currently disable."}};
		for (String[] step : loop) {
			dial(step[0]);
			assertEquals(step[1], message(latestDialog()));
			// For the switching codes Cancel is tried first and must leave the stored flag
			// unchanged; the code is then dialled again so the positive button acts on a fresh
			// dialog.
			if (!step[0].equals("*#02#")) {
				boolean before = PrefsHelper.getBoolean(app, "enable_loop_back", false);
				press(DialogInterface.BUTTON_NEGATIVE);
				assertEquals(before, PrefsHelper.getBoolean(app, "enable_loop_back", false));
				dial(step[0]);
			}
			press(DialogInterface.BUTTON_POSITIVE);
		}
		// Every code in the walk must have cleared the field.
		assertEquals("", phone().getText().toString());
	}

	/** *#0101# clears cached settings, *#0103# settings and call log, *#0102# settings only; each back to Settings. */
	@Test
	public void clearsSettingsAndCallLog() {
		saveAccount("5550100", "secret");
		main = openMain();
		PrefsHelper.putString(app, DialerSettings.dialerNameKey, "Operator");
		on();
		dial("*#0101#");
		assertEquals("Delete all cache data?", title(latestDialog()));
		// Cancel keeps the cached name.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Operator", pref(DialerSettings.dialerNameKey));
		dial("*#0101#");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("All settings cleared", ShadowToast.getTextOfLatestToast());
		// Confirming clears the cached name but keeps the account and profile, and turns codes
		// off, so on() is needed again.
		assertEquals("", pref(DialerSettings.dialerNameKey));
		assertEquals("5550100", pref(DialerSettings.usernameKey));
		assertTrue(DialerSettings.hasProfile(app));
		assertFalse(CallManager.hotKeysEnabled);

		// A row is inserted straight into the call log table so the two clearing codes can be told
		// apart: *#0103# must empty it, *#0102# must keep it.
		CallLogDb log = new CallLogDb(app).open();
		ContentValues call = new ContentValues();
		call.put("number", "5551234");
		call.put("date", 1L);
		log.database.insert("calllog", null, call);
		on();
		dial("*#0103#");
		assertEquals("Want to clear data?", message(latestDialog()));
		// The address reset flag is set as soon as the dialog shows, before any button is pressed.
		assertTrue(CallManager.resetAddresses);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("5550100", pref(DialerSettings.usernameKey));
		assertEquals(1, log.getLastCalls().size());
		dial("*#0103#");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", pref(DialerSettings.usernameKey));
		assertEquals(0, log.getLastCalls().size());
		// After clearing, Main is back on tab 1, Settings.
		assertEquals(1, main.tabHost.getCurrentTab());

		// The account and a call are restored and the Dialer tab shown, so the return to Settings
		// after *#0102# can be seen.
		saveAccount("5550100", "secret");
		log.database.insert("calllog", null, call);
		main.tabHost.setCurrentTab(2);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// Cleared by hand so that *#0102# setting it again is visible.
		CallManager.resetAddresses = false;
		dial("*#0102#");
		assertTrue(CallManager.resetAddresses);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", pref(DialerSettings.usernameKey));
		assertFalse(DialerSettings.hasProfile(app));
		assertEquals(1, log.getLastCalls().size());
		assertEquals(1, main.tabHost.getCurrentTab());
		log.close();
	}

	/** MCC-MNC override set/cleared and forced reconnect each reconnect the engine; custom auth/DNS flags on and off. */
	@Test
	public void overridesAndReconnects() {
		main = registeredMain();
		on();
		dialAndReconnect("*#06*1*310*260#", "Override");
		// Both halves of the override land: the MCC in AuthManager and the MNC in CallManager.
		assertEquals("310", AuthManager.mcc);
		assertEquals("260", CallManager.overrideMnc);
		assertTrue(CallManager.overrideMccMnc);
		// A code with an MCC but no MNC leaves the stored override as it was, yet still clears the
		// field.
		dial("*#06*1*311#");
		assertEquals("310", CallManager.overrideMcc);
		assertEquals("", phone().getText().toString());

		dialAndReconnect("*#06*0#", "Cleared");
		assertFalse(CallManager.overrideMccMnc);
		// Clearing the override puts AuthManager's MCC back to "0".
		assertEquals("0", AuthManager.mcc);

		dialAndReconnect("*#00*3#", "Forced");
		assertTrue(CallManager.forceAuth);
		assertEquals("Reconnecting", ShadowToast.getTextOfLatestToast());

		// Each row is a code, its toast and the expected auth and DNS flags afterward; *#05*4#
		// leaves auth on, and *#05*0# turns both off.
		String[][] custom = {{"*#05*3#", "Custom Auth Enabled", "true", "false"}, {"*#05*4#", "Custom DNS Enabled", "true", "true"},
				{"*#05*0#", "Test Auth/DNS Disabled", "false", "false"}};
		for (String[] step : custom) {
			dial(step[0]);
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
			// The code is the assertion message, naming the step that failed.
			assertEquals(step[0], step[2] + " " + step[3], CallManager.customAuthIp + " " + CallManager.customDnsIp);
			assertEquals("", phone().getText().toString());
		}
	}

	/** *#05*5# asks a domain, resolves it through DNS-over-HTTPS and shows the answer. */
	@Test
	public void resolvesDomain() throws Exception {
		main = registeredMain();
		AtomicReference<String> asked = new AtomicReference<>();
		// Records the path and query the app requested and answers with one address in a JSON
		// Answer array.
		serve(true, 443, exchange -> {
			asked.set(exchange.getRequestURI().toString());
			return "{\"Status\":0,\"Answer\":[{\"data\":\"192.0.2.7\"}]}";
		});
		on();
		dial("*#05*5#");
		AlertDialog ask = latestDialog();
		assertEquals("Enter Domain", title(ask));
		((EditText) shadowOf(ask).getView()).setText("sip.example.org");
		press(DialogInterface.BUTTON_POSITIVE);
		// The lookup runs in the background, so the test waits for the answer dialog to become the
		// latest.
		await(() -> "Google DNS Auth Domain Response".equals(title(latestDialog())));
		assertEquals("/resolve?name=sip.example.org", asked.get());
		assertEquals("Google DNS Auth Domain Response", title(latestDialog()));
		// The dialog shows the raw JSON body, so it is parsed to read the first answer's data
		// field.
		assertEquals("192.0.2.7", new org.json.JSONObject(text(latestDialog())).getJSONArray("Answer").getJSONObject(0).getString("data"));
	}
}
