/*
 * Fills in the Settings tab of Main and presses Save, checking the validation messages, what ends
 * up in preferences, and the tab Main moves to afterward. save counts shown dialogs before and
 * after the click, so a message is returned only when that one click opened a dialog. The other
 * rows tested are the demo request, the echo option, the two gain sliders and Reconnect; the gains
 * are static CallManager fields, which resetGains sets back after each test.
 */
package com.zalmerel.dialer;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.component.ConnectionState;
import com.rey.material.widget.Slider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
	private Main main;

	@After
	public void resetGains() {
		// The slider test changes these static fields, so fixed values are put back to keep them
		// from carrying into other tests.
		CallManager.speakerGain = 1f;
		CallManager.micGain = 2f;
	}

	private View settings() {
		return main.getSupportFragmentManager().findFragmentByTag("Settings").getView();
	}

	private void openSettings() {
		// Tab 1 is Settings; idling lets its fragment view be created before it is read.
		main.tabHost.setCurrentTab(1);
		ShadowLooper.idleMainLooper();
	}

	private void fill(int id, String text) {
		((TextView) settings().findViewById(id)).setText(text);
	}

	/** Clicks Save; returns the one message it shows, or null when it shows none. */
	private String save() {
		int dialogs = ShadowDialog.getShownDialogs().size();
		click(settings().findViewById(R.id.save));
		// Counting dialogs instead of comparing the latest one also catches a message identical to
		// the previous one.
		int shown = ShadowDialog.getShownDialogs().size() - dialogs;
		// More than one dialog from a single click fails the test.
		assertTrue(shown <= 1);
		return shown == 0 ? null : message(latestDialog());
	}

	private String pref(String key) {
		return PrefsHelper.getString(app, key, "");
	}

	/** Job 4: Save checks each field in order, stores the account, toasts, reconnects and goes back. */
	@Test
	public void saveChecksInOrderThenStoresAccountAndReconnects() {
		main = openMain();
		// Without a profile Main opens on Settings.
		assertEquals(1, main.tabHost.getCurrentTab());
		// Each step fixes the field just reported and exposes the next check, so the order is
		// asserted: opcode missing, not numeric, too long, then username, password and phone.
		assertEquals("Please enter Opcode", save());
		fill(R.id.opcode, "7a");
		assertEquals("Opcode must be numeric", save());
		// Eleven digits counts as too long.
		fill(R.id.opcode, "12345678901");
		assertEquals("Opcode is too long", save());
		fill(R.id.opcode, "7");
		assertEquals("Please enter Username", save());
		fill(R.id.username, "alice");
		assertEquals("Please enter Password", save());
		fill(R.id.password, "pw");
		fill(R.id.phone, "55-1");
		assertEquals("Phone number must be numeric", save());
		// No failed save may have stored a profile.
		assertFalse(DialerSettings.hasProfile(app));

		fill(R.id.phone, "");
		assertNull(save());
		assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
		assertEquals(7, PrefsHelper.getInt(app, DialerSettings.opcodeKey, 0));
		assertEquals("alice", pref(DialerSettings.usernameKey));
		assertEquals("pw", pref(DialerSettings.passwordKey));
		// The username here is not numeric, so with an empty phone a nine-digit number is stored
		// rather than the username.
		assertTrue(pref(DialerSettings.phoneNoKey).matches("[0-9]{9}"));
		assertTrue(DialerSettings.hasProfile(app));
		// A successful save moves to tab 2, the Dialer.
		assertEquals(2, main.tabHost.getCurrentTab());
		await(() -> CallManager.lastState == ConnectionState.ERegistered);

		openSettings();
		// With a numeric username and an empty phone, the username becomes the stored phone
		// number.
		fill(R.id.username, "5551234");
		fill(R.id.phone, "");
		save();
		assertEquals("5551234", pref(DialerSettings.phoneNoKey));
		openSettings();
		fill(R.id.phone, "987");
		save();
		assertEquals("987", pref(DialerSettings.phoneNoKey));
		// Each of the three successful saves toasted exactly once.
		assertEquals(3, ShadowToast.shownToastCount());

		openSettings();
		// Saving unchanged fields shows no message and no toast, yet still leaves Settings for the
		// Dialer.
		assertNull(save());
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(2, main.tabHost.getCurrentTab());
	}

	/** The custom auth and DNS rows show when enabled and refuse a bad IP; good ones are stored. */
	@Test
	public void customAddressRowsValidateIp() {
		// The flags are set before Main opens so the custom rows are shown when Settings is built.
		CallManager.customAuthIp = true;
		CallManager.customDnsIp = true;
		saveAccount("5550100", "secret");
		main = openMain();
		openSettings();
		assertEquals(View.VISIBLE, settings().findViewById(R.id.custom_auth_container).getVisibility());
		assertEquals(View.VISIBLE, settings().findViewById(R.id.custom_dns_container).getVisibility());
		// 256 is outside an octet's 0–255 range, so the IP check fails.
		fill(R.id.authET, "10.0.0.256");
		assertEquals("Please Enter valid IP Address", save());
		fill(R.id.authET, "10.0.0.1");
		// A host name is refused too; no toast and no tab change mean nothing was saved.
		fill(R.id.dnsET, "dns.local");
		assertEquals("Please Enter valid IP Address", save());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(1, main.tabHost.getCurrentTab());

		// Surrounding spaces are accepted and trimmed before the address is stored.
		fill(R.id.dnsET, " 10.0.0.2 ");
		assertNull(save());
		assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
		assertEquals("10.0.0.1", pref("auth_ip_1"));
		assertEquals("10.0.0.2", pref("dns_ip_custom"));
		assertEquals(2, main.tabHost.getCurrentTab());
	}

	/** Request demo, echo option, gain sliders (a stored 0 dB applied on open; dB to linear, stored and shown again) and Reconnect. */
	@Test
	public void rowsOpenDemoToggleEchoSetGainsAndReconnect() {
		// A stored 0 dB mic gain must become 1.0 linear on open, so a value of 1 afterward shows
		// it was applied.
		PrefsHelper.putInt(app, "mic_gain_in_db", 0);
		main = openMain();
		assertEquals(1f, CallManager.micGain, 1e-4);
		// Drops the activities started while opening so the next one read is the demo screen.
		shadowOf(app).clearNextStartedActivities();
		click(settings().findViewById(R.id.reqDemoLayout));
		assertEquals(DemoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		CheckedTextView echo = settings().findViewById(R.id.echoCancel);
		click(echo);
		assertTrue(echo.isChecked());
		assertTrue(PrefsHelper.getBoolean(app, DialerSettings.echoOption2Key, false));
		click(echo);
		assertFalse(echo.isChecked());
		assertFalse(PrefsHelper.getBoolean(app, DialerSettings.echoOption2Key, true));

		((Slider) settings().findViewById(R.id.incall_volumeGainSlider)).setValue(6, false);
		((Slider) settings().findViewById(R.id.incall_micGainSlider)).setValue(20, false);
		// Gains are converted as amplitude dB: 6 dB gives 10^(6/20), about 1.995, and 20 dB gives
		// exactly 10.
		assertEquals(Math.pow(10, 0.3), CallManager.speakerGain, 1e-4);
		assertEquals(10f, CallManager.micGain, 1e-4);
		assertEquals(6, PrefsHelper.getInt(app, "speaker_gain_in_db", 0));
		assertEquals(20, PrefsHelper.getInt(app, "mic_gain_in_db", 0));

		saveAccount("5550100", "secret");
		// A nonzero reauth count lets the test see Reconnect reset it to 0.
		PrefsHelper.putInt(app, DialerSettings.reauthenticatingCountKey, 3);
		// Leaving Settings and opening it again rebuilds it, so the sliders must show the stored
		// dB values.
		main.tabHost.setCurrentTab(2);
		openSettings();
		assertEquals(6, ((Slider) settings().findViewById(R.id.incall_volumeGainSlider)).getValue());
		assertEquals(20, ((Slider) settings().findViewById(R.id.incall_micGainSlider)).getValue());
		click(settings().findViewById(R.id.settings_reconnect));
		assertEquals(0, PrefsHelper.getInt(app, DialerSettings.reauthenticatingCountKey, 3));
		assertEquals(2, main.tabHost.getCurrentTab());
		await(() -> CallManager.lastState == ConnectionState.ERegistered);
	}
}
