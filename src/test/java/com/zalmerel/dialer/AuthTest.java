/*
 * Drives authentication end to end against the engine. It covers the connectivity broadcast
 * leading to registration and stored operator info, the address lists handed to the engine,
 * retries after a void or a timeout, and recovery from going offline. Engine state is read through
 * private Ckslibrary fields and the engine's Get methods, and pass starts one fresh authentication
 * and waits for registration.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.component.Ckslibrary;
import com.component.ConnectionState;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends AppTest {

	/**
	 * Reads a private Ckslibrary field from the CksNativeLibrary singleton; a renamed field fails
	 * the test with IllegalStateException.
	 */
	static Object engine(String field) {
		try {
			Field f = Ckslibrary.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(CksNativeLibrary.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the engine's last step of a connect: it hands the balance URL (here a mark), which is stored. */
	static void awaitBalanceUrl(String url) {
		await(() -> url.equals(PrefsHelper.getString(RuntimeEnvironment.getApplication(), DialerSettings.dialerBalanceUrlKey, null)));
	}

	/** One authentication pass, as Settings' Reconnect starts it. */
	private void pass() {
		// Resetting the state first makes the wait below see a new registration rather than the
		// previous one.
		CallManager.lastState = ConnectionState.EAccessPoint;
		DialerReceiver.getSession().reRegister();
		await(() -> CallManager.lastState == ConnectionState.ERegistered);
	}

	/** Job 5: the connectivity broadcast authenticates and registers; the Dialer shows each stage and the operator's info. */
	@Test
	public void authenticatesRegistersAndShowsOperatorInfo() {
		System.setProperty("component.dialerName", "Zal Dialer");
		System.setProperty("component.dialerIvr", "5550199");
		System.setProperty("component.dialerFooter", "first|second");
		saveAccount("5550100", "secret");
		Main main = openMain();
		com.zalmerel.dialer.dialpad.DialpadFragment dialer =
				(com.zalmerel.dialer.dialpad.DialpadFragment) main.getSupportFragmentManager().findFragmentByTag("Dialer");
		View view = dialer.getView();
		CountDownLatch authenticating = new CountDownLatch(1), registering = new CountDownLatch(1);
		// The listener runs off the main thread. Blocking it on a latch holds the engine at
		// Authenticating or Registering until the test has seen that text, while any other state
		// meets a latch that is already open.
		DialerReceiver.getSession().listener = (state, info) -> {
			dialer.onStateChanged(state, info);
			try {
				(state == ConnectionState.EAuthenticating ? authenticating : state == ConnectionState.ERegistering ? registering : new CountDownLatch(0)).await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
		// Each countDown releases the stage the test has just seen, so the three texts are checked
		// in order.
		connectivityChanged(true);
		await(() -> text(view, R.id.dialerState).startsWith("Authenticating."));
		authenticating.countDown();
		await(() -> text(view, R.id.dialerState).startsWith("Registering."));
		registering.countDown();
		await(() -> text(view, R.id.dialerState).equals("Registered"));

		assertEquals("5550100", engine("username"));
		assertEquals("secret", engine("password"));
		assertEquals("10.255.255.53", CksNativeLibrary.getInstance().GetDnsAddress());
		assertEquals("Zal Dialer", PrefsHelper.getString(app, DialerSettings.dialerNameKey, ""));
		assertEquals("5550199", PrefsHelper.getString(app, DialerSettings.dialerIvrKey, ""));
		assertEquals("first|second", PrefsHelper.getString(app, DialerSettings.dialerFooterKey, ""));
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong(DialerSettings.authTimeKey, 0) > 0);
		assertEquals(1, PrefsHelper.getInt(app, DialerSettings.dnsIpCountKey, 0));
		// 0x0AFFFF35 stored low byte first gives 35 FF FF 0A, the single default server.
		assertArrayEquals(new byte[] {0x35, (byte) 0xFF, (byte) 0xFF, 0x0A},
				Base64.decode(PrefsHelper.getString(app, DialerSettings.dnsIpListKey, ""), Base64.DEFAULT));
		// The DNS list is tagged with the version it was saved for, and addressBlobsReachTheEngine
		// relies on that tag.
		assertEquals("6.16.0", PrefsHelper.getString(app, DialerSettings.dnsReceivedForVersionKey, ""));

		assertEquals("Zal Dialer", text(view, R.id.dialerName));
		// Two reads 10 s apart must show both footer parts, and a third read 10 s later shows the
		// first part again, so the two parts alternate.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String footer = text(view, R.id.dialerFooter);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		String next = text(view, R.id.dialerFooter);
		assertEquals(new HashSet<>(Arrays.asList("first", "second")), new HashSet<>(Arrays.asList(footer, next)));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(footer, text(view, R.id.dialerFooter));
	}

	/** applyAddresses: the cached auth list, the DNS list only when saved by this version, the one-shot reset, custom auth and DNS. */
	@Test
	public void addressBlobsReachTheEngine() {
		saveAccount("5550100", "secret");
		startService();
		PrefsHelper.putInt(app, DialerSettings.authIpCountKey, 2);
		// Two 4-byte addresses with a count of 2; the engine's first auth address is 10.1.1.1.
		PrefsHelper.putString(app, DialerSettings.authIpListKey, Base64.encodeToString(new byte[] {10, 1, 1, 1, 10, 1, 1, 2}, Base64.DEFAULT));
		PrefsHelper.putInt(app, DialerSettings.dnsIpCountKey, 1);
		PrefsHelper.putString(app, DialerSettings.dnsIpListKey, Base64.encodeToString(new byte[] {4, 3, 2, 1}, Base64.DEFAULT));
		PrefsHelper.putString(app, DialerSettings.dnsReceivedForVersionKey, "6.16.0");
		pass();
		assertEquals(2, engine("authCount"));
		assertEquals("10.1.1.1", CksNativeLibrary.getInstance().GetAuthAddress());
		assertEquals("1.2.3.4", CksNativeLibrary.getInstance().GetDnsAddress());

		// An older version tag makes the engine ignore the saved DNS list and use the default.
		// resetAddresses empties the auth list once and is then cleared.
		PrefsHelper.putString(app, DialerSettings.dnsReceivedForVersionKey, "6.15.0");
		CallManager.resetAddresses = true;
		pass();
		assertEquals(0, engine("authCount"));
		assertFalse(CallManager.resetAddresses);
		assertEquals("10.255.255.53", CksNativeLibrary.getInstance().GetDnsAddress());

		// With custom auth on, the single auth_ip_1 entry replaces the list.
		CallManager.customAuthIp = true;
		PrefsHelper.putString(app, "auth_ip_1", "10.0.0.1");
		pass();
		assertEquals(1, engine("authCount"));
		assertEquals("10.0.0.1", CksNativeLibrary.getInstance().GetAuthAddress());

		// With custom DNS also on, the engine gets one DNS address and no auth list, yet its auth
		// address stays 10.0.0.1.
		CallManager.customDnsIp = true;
		PrefsHelper.putString(app, "dns_ip_custom", "10.0.0.2");
		pass();
		assertEquals(0, engine("authCount"));
		assertEquals(1, engine("dnsCount"));
		assertEquals("10.0.0.1", CksNativeLibrary.getInstance().GetAuthAddress());
	}

	/** Auth void and timeout show Reconnecting and retry 4 s later with a freshly resolved auth list. */
	@Test
	public void voidAndTimeoutRetryWithFreshAddresses() throws Exception {
		AtomicReference<String> address = new AtomicReference<>("10.9.9.1");
		// An https server on port 443 plays the resolver: every query returns a JSON answer
		// holding the current address, so each retry can be checked for a fresh lookup.
		serve(true, 443, exchange -> "{\"Answer\":[{\"data\":\"" + address.get() + "\"}]}");
		// The engine hands this value back as the balance URL, so awaitBalanceUrl can tell which
		// connect has finished.
		System.setProperty("component.balanceUrl", "10.9.9.1");
		registeredMain();
		assertEquals("10.9.9.1", CksNativeLibrary.getInstance().GetAuthAddress());

		// Each case pairs the state text that the failure shows with the address that the next
		// lookup returns.
		String[][] cases = {{"Not Found", "10.9.9.2"}, {"Search Timeout", "10.9.9.3"}};
		for (String[] c : cases) {
			address.set(c[1]);
			System.setProperty("component.balanceUrl", c[1]);
			long start = System.currentTimeMillis();
			if (c[0].equals("Not Found")) {
				CksNativeLibrary.getInstance().AuthenticationVoid();
			} else {
				CksNativeLibrary.getInstance().AuthenticationTimeout();
			}
			assertEquals(ConnectionState.EReconnecting, CallManager.lastState);
			assertEquals(c[0], CallManager.stateInfo);
			awaitBalanceUrl(c[1]);
			assertEquals(ConnectionState.ERegistered, CallManager.lastState);
			// The retry waits 4 s, so the fresh registration cannot come any sooner.
			assertTrue(System.currentTimeMillis() - start >= 4000);
			assertEquals(c[1], CksNativeLibrary.getInstance().GetAuthAddress());
		}
	}

	/** Offline: "You are offline!" on the Dialer, and the disconnect 5 s later reconnects once the network is back. */
	@Test
	public void offlineShowsErrorThenDisconnectsLater() {
		Main main = registeredMain();
		View view = main.getSupportFragmentManager().findFragmentByTag("Dialer").getView();
		ConnectivityManager manager = (ConnectivityManager) CksTabService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, the app sees the device as offline when the broadcast arrives.
		shadowOf(manager).setActiveNetworkInfo(null);
		long start = System.currentTimeMillis();
		connectivityChanged(false);
		assertEquals(ConnectionState.EConnectionError, CallManager.lastState);
		assertEquals("You are offline!", CallManager.stateInfo);
		await(() -> text(view, R.id.dialerState).equals("Unregistered"));
		assertEquals("You are offline!", text(view, R.id.dialerError));

		// No broadcast follows; the network is simply back by the time the delayed disconnect
		// reconnects. The elapsed-time check compares against the 5 s delay with 100 ms of slack.
		shadowOf(manager).setActiveNetworkInfo(network);
		await(() -> CallManager.lastState == ConnectionState.ERegistered);
		assertTrue(System.currentTimeMillis() - start >= 4900);
	}
}
