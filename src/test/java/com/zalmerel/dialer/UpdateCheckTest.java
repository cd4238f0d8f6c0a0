/*
 * Tests Main's update check against a store page: a handler registered through serve returns the
 * HTML held in page and records each requested URI in asked. Each check posts message 4 to Main's
 * messageHandler, waits until the request has been made and the AsyncTask pool has gone idle, then
 * advances the main looper. It returns a dialog only if one newer than the last shown appeared.
 * The version the user was offered is recorded under the preference lastdialerversionupdate.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckTest extends AppTest {
	/**
	 * The HTML body the handler serves; check rewrites it before every run.
	 */
	private String page;
	/**
	 * The URI of the latest request, reset to null by check so the await below can tell that a new
	 * request arrived.
	 */
	private String asked;

	/** Main behind its check, with the store page served locally. */
	private Main storeMain() throws Exception {
		serve(true, 443, exchange -> {
			asked = exchange.getRequestURI().toString();
			return page;
		});
		Main main = openMain();
		main.valid = true;
		return main;
	}

	private AlertDialog check(Main main, String version) {
		// For "6.17" the page holds `<div itemprop="softwareVersion"> 6.17 </div>`, spaces
		// included; a null version leaves the div out entirely.
		page = "<html><body><h1>App</h1>" + (version == null ? "" : "<div itemprop=\"softwareVersion\"> " + version + " </div>") + "</body></html>";
		// Captured so that an older dialog still on record is not taken as the answer to this
		// check.
		AlertDialog before = latestDialog();
		asked = null;
		// the message Main.onCreate sends behind its check
		ReflectionHelpers.<Handler>getField(main, "messageHandler").sendEmptyMessage(4);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The fetch runs on the AsyncTask pool, so no active task after the request means its
		// result has been posted back.
		await(() -> asked != null && tasks.getActiveCount() == 0);
		// Runs the posted result, and anything delayed by up to 5.5 s, on the main looper.
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		return latestDialog() == before ? null : latestDialog();
	}

	private String recorded() {
		return PrefsHelper.getString(app, "lastdialerversionupdate", null);
	}

	/** Job 14: a newer store version brings "New Update Available"; Download records it and opens the store; offered again, a toast. */
	@Test
	public void newerVersionOffersDownload() throws Exception {
		Main main = storeMain();
		AlertDialog dialog = check(main, "6.17");
		assertEquals("/store/apps/details?id=com.zalmerel.dialer", asked);
		assertEquals("New Update Available", title(dialog));
		assertEquals("A new version of " + main.getString(R.string.app_name) + " is available. Version Code 6.17", message(dialog));
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("6.17", recorded());
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zalmerel.dialer", store.getDataString());

		// Once 6.17 is recorded, the same store version gives a toast instead of a dialog.
		assertNull(check(main, "6.17"));
		assertEquals("New Version Available!", ShadowToast.getTextOfLatestToast());
	}

	/** Job 14: Cancel records the version too; the same, an older, a one-part older, a non-numeric or a missing store version brings nothing. */
	@Test
	public void cancelRecordsAndOldVersionsStayQuiet() throws Exception {
		Main main = storeMain();
		AlertDialog dialog = check(main, "7.0");
		click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("7.0", recorded());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Clearing the recorded 7.0 means each quiet result below cannot come from a version
		// already having been offered.
		PrefsHelper.putString(app, "lastdialerversionupdate", "");
		// Cases in order: older, older, one-part, non-numeric, and a page without the version div.
		for (String version : new String[] {"6.16", "5.99", "5", "Varies with device", null}) {
			assertNull(check(main, version));
			assertNull(ShadowToast.getLatestToast());
		}
	}
}
