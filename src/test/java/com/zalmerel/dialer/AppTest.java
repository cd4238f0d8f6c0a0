/*
 * Base for the Robolectric tests. startHost resets the static flags and state that each test
 * reads, and stopHost tears down auth, the session, the engine, the service and any local server,
 * so no test leaks into the next. The helpers act as the system and the user would: they save an
 * account, build Main, start the service and send connectivity broadcasts, and registeredMain
 * chains these into a registered app. Authentication and balance work finish off the main thread,
 * so await polls a condition while advancing the main looper.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.component.ConnectionState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the host's part (service start, broadcasts, local servers) and a clean
 * slate of the app's static state between tests.
 */
@RunWith(DialerTestRunner.class)
public abstract class AppTest {
	protected Application app;
	private ServiceController<CksTabService> service;
	private HttpServer server;

	/**
	 * Static state outlives a test in the same process, so each test starts with no detected
	 * connectivity, cleared call flags and the access-point state.
	 */
	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		DialerSettings.connectivityDetected = false;
		CallManager.resetFlags();
		CallManager.lastState = ConnectionState.EAccessPoint;
	}

	@After
	public void stopHost() {
		// The handler is reached through the session, so it must be cancelled before resetSession.
		if (DialerReceiver.session != null && DialerReceiver.session.authHandler != null) {
			DialerReceiver.session.authHandler.cancelAuth();
		}
		DialerReceiver.resetSession();
		CksNativeLibrary.getInstance().onExit();
		com.zalmerel.dialer.auth.AuthManager.setCallback(null);
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop(0);
		}
		// Tests pass operator info and the balance URL to the engine through these system
		// properties; they are process-wide, so each one is cleared.
		for (String key : new String[] {"component.dialerName", "component.dialerIvr", "component.dialerFooter", "component.balanceUrl"}) {
			System.clearProperty(key);
		}
	}

	/** Stores an account as Settings' Save does. */
	protected void saveAccount(String username, String password) {
		// The account is written straight to preferences, without going through the Settings
		// screen.
		PrefsHelper.putInt(app, DialerSettings.opcodeKey, 1);
		PrefsHelper.putString(app, DialerSettings.usernameKey, username);
		PrefsHelper.putString(app, DialerSettings.passwordKey, password);
		PrefsHelper.putString(app, DialerSettings.phoneNoKey, "123456789");
		PrefsHelper.putBoolean(app, DialerSettings.noProfileKey, true);
	}

	/** Builds Main (whose integrity check fails on this build), then does what Main does behind it. */
	protected Main openMain() {
		// setup drives Main through create, start and resume; the callback, the service and the
		// tabs are added after it because Main stops short of them here.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		com.zalmerel.dialer.auth.AuthManager.setCallback(main);
		startService();
		try {
			// setupTabs is private, so it is reached by reflection; a missing or failing method
			// surfaces as IllegalStateException.
			Method setupTabs = Main.class.getDeclaredMethod("setupTabs");
			setupTabs.setAccessible(true);
			setupTabs.invoke(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowLooper.idleMainLooper();
		return main;
	}

	protected CksTabService startService() {
		if (service == null) {
			// Built and started at most once per test, with flags 0 and start id 1; later calls
			// return the same instance.
			service = Robolectric.buildService(CksTabService.class, new Intent(app, CksTabService.class)).create().startCommand(0, 1);
		}
		return service.get();
	}

	/** The network comes up: the connectivity broadcast the system sends. */
	protected void connectivityChanged(boolean connected) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The extra means there is no connectivity, hence the negation. Idling afterwards runs
		// DialerReceiver before this method returns.
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/** Saves an account, opens Main behind its check and registers through the engine. */
	protected Main registeredMain() {
		saveAccount("5550100", "secret");
		Main main = openMain();
		connectivityChanged(true);
		// Both waits poll, because the registered state alone does not mean the engine's last
		// answer has been stored.
		await(() -> CallManager.lastState == ConnectionState.ERegistered);
		// the engine's last answer is the balance URL, stored even when empty
		await(() -> PrefsHelper.getString(app, DialerSettings.dialerBalanceUrlKey, null) != null);
		return main;
	}

	/** Waits for work on other threads, running the main looper and its clock meanwhile. */
	protected static void await(BooleanSupplier condition) {
		// Ten seconds of wall time are checked on each round; an unmet condition fails the test
		// with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Advancing the looper clock by 10 ms lets delayed posts come due, and the sleep gives
			// other threads time to make progress.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * String.valueOf turns a missing title or message into the text "null" instead of throwing.
	 */
	protected static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A local server answering every request with the body the handler gives; https plays a named host. */
	protected String serve(boolean https, int port, java.util.function.Function<HttpExchange, String> handler) throws Exception {
		// Port 0 lets the system pick a free port, and the returned URL carries the port that was
		// actually bound.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (https) {
			// The https branch needs a PKCS12 key store at target/test-server.p12 with this
			// password.
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream("target/test-server.p12")) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, "changeit".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source select the platform defaults.
			context.init(factory.getKeyManagers(), null, null);
			HttpsServer secure = HttpsServer.create(address, 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(context));
			server = secure;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = handler.apply(exchange).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		// A cached pool gives concurrent requests a thread each.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return "http" + (https ? "s" : "") + "://127.0.0.1:" + server.getAddress().getPort();
	}
}
