/*
 * Starts InitialSplashActivity as the launcher would and answers its runtime permission request by
 * hand. launch() builds the splash and takes the system's permission screen off the
 * started-activities queue, so later checks see only the app's own starts. answer() hands the
 * given results to the last request and idles the main looper. finished() reads Activity's private
 * mFinished flag, which is set once finish() has been called.
 */
package com.zalmerel.dialer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {
	/**
	 * The order matters: the test compares these element by element with the permissions the
	 * splash requests.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE};

	private InitialSplashActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, InitialSplashActivity.class.getName());
		InitialSplashActivity splash = Robolectric.buildActivity(InitialSplashActivity.class, intent).setup().get();
		assertNotNull(splash.findViewById(R.id.splashObj));
		shadowOf(app).getNextStartedActivity(); // the system's permission screen
		return splash;
	}

	private static boolean finished(InitialSplashActivity splash) {
		return ReflectionHelpers.getField(splash, "mFinished");
	}

	private static ShadowActivity.PermissionsRequest answer(InitialSplashActivity splash, int... results) {
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		ShadowLooper.idleMainLooper();
		return request;
	}

	/** Job 1: the launcher shows the splash, asks the five permissions; all granted opens Main and the splash ends. */
	@Test
	public void allGrantedOpensMain() {
		InitialSplashActivity splash = launch();
		// A new int array holds zeros, and 0 is PERMISSION_GRANTED, so all five are granted.
		int[] granted = new int[5];
		ShadowActivity.PermissionsRequest request = answer(splash, granted);
		assertEquals(10, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		// Main is started at once, but the splash calls finish() only after a 500 ms delay.
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(finished(splash));
		assertFalse(splash.isFinishing());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(finished(splash));

		// With every permission already granted, a new splash requests nothing and opens Main
		// directly.
		shadowOf(app).grantPermissions(PERMISSIONS);
		splash = Robolectric.buildActivity(InitialSplashActivity.class).setup().get();
		assertNull(shadowOf(splash).getLastRequestedPermission());
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 1: one refused permission shows "Warning" and its button finishes the app, Main never opens. */
	@Test
	public void oneRefusedWarnsAndFinishes() {
		InitialSplashActivity splash = launch();
		// Only the third permission, READ_PHONE_STATE, is denied; the zeros are grants.
		answer(splash, 0, 0, PackageManager.PERMISSION_DENIED, 0, 0);
		AlertDialog dialog = latestDialog();
		assertEquals("Warning", title(dialog));
		assertNull(shadowOf(app).getNextStartedActivity());
		// The splash stays open until the dialog's button is pressed.
		assertFalse(finished(splash));
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(finished(splash));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
