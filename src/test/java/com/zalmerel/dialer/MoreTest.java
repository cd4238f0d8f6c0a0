/*
 * Drives the More tab of Main and checks what its rows do: the version label, the links that start
 * ACTION_VIEW intents, the update row tied to a recorded newer version, and the IVR row that dials
 * through CallManager. more switches tabs and idles the looper so the fragment's view reflects the
 * current preferences, which is why it is called again after a preference changes. assertView
 * consumes the next started activity, so each link click is followed by exactly one check.
 */
package com.zalmerel.dialer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.component.ConnectionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MoreTest extends AppTest {
	private static View more(Main main) {
		// TabHost ignores a switch to the tab already shown, so going to tab 2 first forces a real
		// change and tab 4's fragment is shown again.
		main.tabHost.setCurrentTab(2);
		main.tabHost.setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentByTag("More").getView();
	}

	private void assertView(String url) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	/** Job 13: version label, the social pages, the update button only for a newer recorded version. */
	@Test
	public void aboutShowsVersionLinksAndUpdate() {
		saveAccount("5550100", "secret");
		Main main = openMain();
		View about = more(main);
		assertEquals("Version 6.16.0.1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertEquals(View.GONE, about.findViewById(R.id.about_update_container).getVisibility());
		click(about.findViewById(R.id.gplus));
		assertView("http://plus.google.com/000000000000000000000/");
		click(about.findViewById(R.id.fb));
		assertView("https://www.facebook.com/pages/Example-App/000000000000000");
		click(about.findViewById(R.id.twitter));
		assertView("https://twitter.com/exampleapp");
		click(about.findViewById(R.id.about_vas));
		// The about_vas row is expected to start no activity at all.
		assertNull(shadowOf(app).getNextStartedActivity());

		// A recorded update of 6.17 is newer than the build's 6.16, so the update row must now be
		// visible and open the store page.
		PrefsHelper.putString(app, "lastdialerversionupdate", "6.17");
		about = more(main);
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_update_container).getVisibility());
		click(about.findViewById(R.id.about_update_container));
		assertView("market://details?id=com.zalmerel.dialer");
	}

	/** Job 13: the IVR button dials the stored IVR number through the engine; with none stored it does nothing. */
	@Test
	public void ivrDialsStoredNumber() {
		saveAccount("5550100", "secret");
		PrefsHelper.putString(app, DialerSettings.dialerIvrKey, "3333");
		View ivr = more(openMain()).findViewById(R.id.about_ivr);
		click(ivr);
		// The call is set up asynchronously by the engine, so the test waits for the established
		// state before reading the dialled number.
		await(() -> CallManager.lastState == ConnectionState.ECallEstablished);
		assertEquals("3333", CallManager.currentCall.number);

		PrefsHelper.putString(app, DialerSettings.dialerIvrKey, "");
		// The session is set aside and cleared so that a dial attempt, which would create one,
		// shows up as a non-null session; it is restored afterward for later code.
		CallManager session = DialerReceiver.session;
		DialerReceiver.session = null;
		click(ivr);
		assertNull(DialerReceiver.session);
		DialerReceiver.session = session;
	}
}
