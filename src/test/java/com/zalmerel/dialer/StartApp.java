/*
 * Runs the app's launch path under Robolectric and prints each screen's visible text and each
 * alert dialog, playing the system's side as each step needs. It builds the splash activity from a
 * launcher intent, grants any permissions it requested and delivers the result, then repeatedly
 * takes the next activity or service the app started and creates it. printed is shared by show and
 * showDialog so each dialog is printed once, however often the shown list is walked. Nothing is
 * asserted; a started class that cannot be loaded fails the run.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the app in Robolectric as the phone would (the launcher
 * intent, the system's answer to the permission request, each activity and service the app starts)
 * and prints every screen that shows. It plays the host's part and no more.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(DialerTestRunner.class)
public class StartApp {
	/**
	 * getShownDialogs returns every dialog shown so far, so without this identity set each pass
	 * would print earlier dialogs again.
	 */
	private final Set<Dialog> printed = new HashSet<>();

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, InitialSplashActivity.class.getName());
		System.out.println("== launcher: " + launch);
		Activity splash = Robolectric.buildActivity(InitialSplashActivity.class, launch).setup().get();
		show(splash);

		// Only the last request is answered; null means the splash asked for nothing and the grant
		// step is skipped.
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		if (request != null) {
			System.out.println("== system: permission request " + request.requestCode + " "
					+ Arrays.toString(request.requestedPermissions) + ", user allows all");
			shadowOf(app).getNextStartedActivity(); // the system's permission screen
			shadowOf(app).grantPermissions(request.requestedPermissions);
			// Every permission is reported granted, matching the grant just made, before the
			// activity's callback runs.
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			show(splash);
		}
		// At most ten starts are followed, so an app that keeps starting things still ends the
		// run.
		for (int round = 0; round < 10; round++) {
			Intent next = shadowOf(app).getNextStartedActivity();
			// Activities are taken first and a service only when no activity is pending, so each
			// round handles exactly one start.
			Intent service = next == null ? shadowOf(app).getNextStartedService() : null;
			if (next == null && service == null) {
				break;
			}
			// An implicit intent names no component, so there is nothing to build; it is printed
			// and skipped.
			if ((next != null ? next : service).getComponent() == null) {
				System.out.println("== app sends " + (next != null ? next : service) + " (no app of this host answers)");
				continue;
			}
			try {
				if (next != null) {
					System.out.println("== system starts activity " + next.getComponent().getShortClassName());
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					show(Robolectric.buildActivity(type, next).setup().get());
				} else {
					System.out.println("== system starts service " + service.getComponent().getShortClassName());
					Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
					// create and one startCommand with start id 1 act as a single system start;
					// the service is never bound or destroyed here.
					Robolectric.buildService(type, service).create().startCommand(0, 1);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Idling first lets work queued by the last start show its dialogs before the final pass.
		ShadowLooper.idleMainLooper();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			showDialog(dialog);
		}
	}

	private void show(Activity activity) {
		// Idling runs posted work so the printed screen is in its settled state.
		ShadowLooper.idleMainLooper();
		StringBuilder texts = new StringBuilder();
		if (activity.getWindow() != null) {
			collect(activity.getWindow().getDecorView(), texts);
		}
		System.out.println("-- screen " + activity.getClass().getSimpleName() + ": [" + texts + "]");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			showDialog(dialog);
		}
	}

	private void showDialog(Dialog dialog) {
		// add returns false for a dialog seen before; non-alert dialogs are recorded but not
		// printed, since only an alert's title and message are read.
		if (!printed.add(dialog) || !(dialog instanceof AlertDialog)) {
			return;
		}
		System.out.println("-- dialog: title \"" + shadowOf((AlertDialog) dialog).getTitle() + "\", message \""
				+ shadowOf((AlertDialog) dialog).getMessage() + "\"");
	}

	private static void collect(View view, StringBuilder texts) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Non-empty texts are joined with " | " in depth-first tree order, with no separator
			// before the first.
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
