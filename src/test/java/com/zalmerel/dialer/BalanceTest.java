/*
 * Checks the balance path from the engine's URL to the Dialer. The <pin> placeholder is filled
 * with the username, a short body is formatted to two decimals, and a long body is dropped. A
 * non-ASCII URL is not fetched but is asked for again on a limited timer.
 */
package com.zalmerel.dialer;

import android.widget.TextView;

import com.component.ConnectionState;
import com.zalmerel.dialer.auth.BalanceUpdater;
import com.zalmerel.dialer.ckslib.BalanceListener;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

public class BalanceTest extends AppTest {

	/** Job 6: the engine's balance URL is stored, fetched with the username as pin, and the Dialer shows the balance. */
	@Test
	public void balanceIsFetchedAndShown() throws Exception {
		List<String> queries = new CopyOnWriteArrayList<>();
		String url = serve(false, 0, exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			return "Balance: 12.5";
		});
		// The URL reaches the engine as a system property, and the engine returns it after
		// registering.
		System.setProperty("component.balanceUrl", url + "/b?pin=<pin>");
		Main main = registeredMain();
		TextView balance = main.getSupportFragmentManager().findFragmentByTag("Dialer").getView().findViewById(R.id.dialerBalance);
		// The body's 12.5 is shown as 12.50.
		await(() -> balance.getText().toString().equals("Balance: 12.50"));
		assertEquals(Collections.singletonList("pin=5550100"), queries);
		// The stored template keeps <pin>; the username only goes into the request, as
		// pin=5550100.
		assertEquals(url + "/b?pin=<pin>", PrefsHelper.getString(app, DialerSettings.dialerBalanceUrlKey, ""));
	}

	/** A body of 20 characters or more is ignored; a non-ASCII URL is not fetched but asked for again, twice at most. */
	@Test
	public void longBodyIgnoredAndNonAsciiUrlAskedAgainTwice() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		List<String> queries = new CopyOnWriteArrayList<>();
		String url = serve(false, 0, exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// The first body, "Balance: 1234567890.5", has 21 characters and is ignored; later
			// bodies, "Balance: 3", are short enough.
			return hits.incrementAndGet() == 1 ? "Balance: 1234567890.5" : "Balance: 3";
		});
		System.setProperty("component.balanceUrl", url + "/b?pin=<pin>");
		saveAccount("5550100", "secret");
		startService();
		List<String> balances = new CopyOnWriteArrayList<>();
		DialerReceiver.getSession().listener = (state, info) -> {
			if (state == ConnectionState.JBalanceReceived) {
				balances.add(info);
			}
		};
		DialerReceiver.getSession().reRegister();
		await(() -> hits.get() == 1);

		// This URL holds a euro sign, so it is not fetched. The second query comes from asking the
		// engine again, which answers with the ASCII property URL, and that balance is shown as
		// 3.00.
		CksNativeLibrary.getInstance().receivedBalanceURL(url + "/b?pin=<pin>&cur=\u20ac");
		await(() -> balances.size() > 0);
		assertEquals(Collections.singletonList("3.00"), balances);
		assertEquals(Arrays.asList("pin=5550100", "pin=5550100"), queries);

		BalanceUpdater updater = DialerReceiver.getSession().balanceListener;
		AtomicInteger asks = new AtomicInteger();
		CksNativeLibrary.getInstance().addBalanceListener(new BalanceListener() {
			@Override
			public void onBalanceUrlResponse(String answer) {
				asks.incrementAndGet();
			}

			@Override
			public void onBalanceURLRequestTimeout() {
			}
		});
		// balanceTimer drives the repeated asks and turns null once they stop.
		Field timer = BalanceUpdater.class.getDeclaredField("balanceTimer");
		timer.setAccessible(true);
		updater.onBalanceUrlResponse("http://127.0.0.1/b?pin=<pin>&cur=\u20ac");
		await(() -> {
			try {
				return asks.get() == 2 && timer.get(updater) == null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		// No new request reached the server while the asks ran.
		assertEquals(2, hits.get());
	}
}
