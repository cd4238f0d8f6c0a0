/*
 * Feeds registration states straight into the engine singleton through UpdateDialerState and
 * watches Main's bottom error banner. Stepping the main looper's clock in small amounts pins down
 * exactly when the banner appears.
 */
package com.zalmerel.dialer;

import android.view.View;
import android.widget.TextView;

import com.component.ConnectionState;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class ErrorBannerTest extends AppTest {
	/** Job 19: a registration message from the engine shows in the bottom banner 2.5 s later (an empty one never); a tap hides it. */
	@Test
	public void registrationMessageShowsBannerUntilTapped() {
		saveAccount("5550100", "secret");
		Main main = openMain();
		// The session is created here, before any state is fed to the engine; the returned object
		// is not used.
		DialerReceiver.getSession();
		View banner = main.findViewById(R.id.errorLayoutTouchable);
		TextView text = main.findViewById(R.id.dialerErrorMessage);
		CksNativeLibrary engine = CksNativeLibrary.getInstance();
		// A registration that ends in Registered with an empty message must leave the banner
		// hidden even after 3 seconds.
		engine.UpdateDialerState(ConnectionState.ERegistering.code, "");
		engine.UpdateDialerState(ConnectionState.ERegistered.code, "");
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.GONE, banner.getVisibility());

		engine.UpdateDialerState(ConnectionState.EReconnecting.code, "");
		engine.UpdateDialerState(ConnectionState.ERegistered.code, "Your balance is low");
		// At 2499 ms the banner is still hidden and 1 ms later it shows, so the delay is exactly
		// 2500 ms from the Registered update.
		ShadowLooper.idleMainLooper(2499, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, banner.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Your balance is low", text.getText().toString());

		// A tap on the touchable area hides the banner and empties its text.
		click(main.findViewById(R.id.dialerErrorTouchable));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("", text.getText().toString());
	}
}
