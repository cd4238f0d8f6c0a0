/*
 * Checks that picking a contact from the Contact tab fills the Dialer tab's name and number field,
 * using a fake contacts provider registered under the contacts authority. picker() switches Main
 * to the Contact tab and checks the pick request that this starts. The test hands Main a result
 * for that request through Robolectric and then idles the main looper so the delayed fill-in runs.
 * A second, cancelled pick must only bring the Dialer tab back.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {
	/** The phone's contacts: one contact, answered to any query in the columns asked for. */
	public static class Contacts extends ContentProvider {
		/**
		 * The picker path shows this name as "Ann Lee", while DialTest's call path shows it
		 * unchanged as "Ann|Lee", so the two lookups treat the pipe differently.
		 */
		static String name = "Ann|Lee";
		static String number = "5552020";

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor's columns are exactly the projection, so every column the app asks for
			// exists, in the app's order.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Only DATA1 (the number) and DISPLAY_NAME get values and every other column is
				// null. URI, selection and arguments are ignored, so any picked URI, such as the
				// one ending in "7", yields this same contact.
				row[i] = projection[i].equals(ContactsContract.Data.DATA1) ? number
						: projection[i].equals(ContactsContract.Data.DISPLAY_NAME) ? name : null;
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Main main;

	/** Opens the Contact tab and checks the picker request it makes. */
	private ShadowActivity.IntentForResult picker() {
		// Tab index 3 is the Contact tab; selecting it is what starts the picker, and idling lets
		// that posted work run.
		main.tabHost.setCurrentTab(3);
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The result is delivered later against this same intent, so the request code checked here
		// is the one Main receives back.
		assertEquals(88, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.getType());
		return pick;
	}

	/** The Contact tab opens the picker; the picked contact fills the Dialer, which comes back; a cancelled pick only returns. */
	@Test
	public void pickedContactFillsTheDialer() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		main = registeredMain();
		Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
		shadowOf(main).receiveResult(picker().intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Tab 2, the Dialer, is current as soon as the result is handled, before any idling.
		assertEquals(2, main.tabHost.getCurrentTab());
		// One second of idling lets the fill-in run; without it both fields would still hold their
		// old text.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.dialerContact)).getText().toString());
		assertEquals("5552020", ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).getText().toString());

		// A cancelled pick comes with null data. The number field, which the first pick filled
		// with 5552020, must end up empty.
		shadowOf(main).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, main.tabHost.getCurrentTab());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("", ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).getText().toString());
	}
}
