/*
 * Drives DemoActivity's demo-request form: the country spinner that fills the phone code, the
 * field checks, the POST to the server and the handling of each kind of answer. open() builds the
 * activity and gives focus to the name field, fillValid() types values that pass every check, and
 * request() clicks Save and waits for the answer to be handled. The server is a stub from
 * AppTest's serve. Its handler records the posted path and body and returns whatever reply holds,
 * so each step changes only reply and calls request() again.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemoRequestTest extends AppTest {
	private DemoActivity demo;

	private EditText field(int id) {
		return (EditText) demo.findViewById(id);
	}

	private void type(int id, String text) {
		field(id).setText(text);
	}

	/**
	 * Unlike request(), this does not wait for a progress dialog, so it suits clicks where
	 * validation should stop the request.
	 */
	private void save() {
		click(demo.findViewById(R.id.demoSave));
	}

	private void open() {
		demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
		shadowOf(demo).setCurrentFocus(field(R.id.demoName));
	}

	private void fillValid() {
		type(R.id.demoName, "John Doe");
		type(R.id.demoEmail, "john@example.com");
		type(R.id.demoPass, "pw");
		type(R.id.demoMobile, "+4930123456");
		type(R.id.demoBrand, "My-Brand 2");
		type(R.id.demoSwitchIp, "192.0.2.10");
		type(R.id.demoSwitchPort, "5060");
	}

	/** Sends the request and waits for the answer to be handled. */
	private void request() {
		demo.findViewById(R.id.demoSave).performClick();
		// A showing progress dialog right after the click shows that the form passed validation
		// and the request started. Its dismissal marks the point where the answer has been
		// handled, so await polls for that.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		await(() -> !progress.isShowing());
	}

	/** Job 15: the country fills the phone code; the form is posted and each answer handled. */
	@Test
	public void requestsDemoAndHandlesAnswers() throws Exception {
		open();
		Spinner country = (Spinner) demo.findViewById(R.id.demoCountry);
		// Index 0 is the placeholder entry. Choosing it again clears the phone code that another
		// country filled in.
		assertEquals("Select a country", country.getSelectedItem());
		country.setSelection(((android.widget.ArrayAdapter<String>) country.getAdapter()).getPosition("Germany"));
		ShadowLooper.idleMainLooper();
		// Germany puts just "49" into the mobile field, without a plus sign.
		assertEquals("49", field(R.id.demoMobile).getText().toString());
		country.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals("", field(R.id.demoMobile).getText().toString());

		fillValid();
		// No server is served yet, so the connection fails and the app shows an "Error" dialog
		// with "Server Error".
		request();
		assertEquals("Error", title(latestDialog()));
		assertEquals("Server Error", message(latestDialog()));

		AtomicReference<String> posted = new AtomicReference<>();
		AtomicReference<String> reply = new AtomicReference<>("not json");
		// The handler reads the whole body and records it as "path body". The IOException is
		// rethrown unchecked because the lambda cannot throw checked exceptions.
		serve(true, 443, exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				posted.set(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			return reply.get();
		});
		// A reply that is not JSON gets the same "Server Error" message as a failed connection.
		request();
		assertEquals("Server Error", message(latestDialog()));
		// The limit of 2 keeps any spaces inside the body in sent[1].
		String[] sent = posted.get().split(" ", 2);
		assertEquals("/portal/user_registration", sent[0]);
		assertTrue(sent[1].startsWith("data="));
		// The body is a single form field, data=, whose value is URL-encoded JSON; substring(5)
		// drops the "data=" prefix.
		JSONObject data = new JSONObject(URLDecoder.decode(sent[1].substring(5), "UTF-8"));
		JSONObject user = data.getJSONObject("userdetails"), details = data.getJSONObject("demodetails");
		assertEquals("John Doe", user.getString("username"));
		assertEquals("john@example.com", user.getString("email"));
		// The number typed as "+4930123456" still reads "%2B4930123456" after one form decode, so
		// the plus sign is percent-encoded once more inside the JSON.
		assertEquals("%2B4930123456", user.getString("phone_number"));
		assertEquals("My-Brand 2", details.getString("dialer_name"));
		assertEquals("192.0.2.10", details.getString("sip_ip"));
		assertEquals("5060", details.getString("sip_port"));
		assertEquals("0", details.getString("ivr"));
		assertTrue(details.getString("agent").startsWith(demo.getString(R.string.app_name) + " "));

		// Status 3 gives a "Failed" dialog with the server's message, and its OK button keeps the
		// form open.
		reply.set("{\"status\":3,\"message\":\"Brand taken\"}");
		request();
		assertEquals("Failed", title(latestDialog()));
		assertEquals("Brand taken", message(latestDialog()));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(demo.isFinishing());

		// Each pair is a status and the field that should show the server's message as its error:
		// 8 and 11 go to email, 9 and 12 to the switch IP. These statuses are sent as JSON strings
		// and 3 and 0 as numbers, so both forms must be accepted.
		int[][] marks = {{8, R.id.demoEmail}, {11, R.id.demoEmail}, {9, R.id.demoSwitchIp}, {12, R.id.demoSwitchIp}};
		for (int[] mark : marks) {
			reply.set("{\"status\":\"" + mark[0] + "\",\"message\":\"taken " + mark[0] + "\"}");
			request();
			assertEquals("taken " + mark[0], String.valueOf(field(mark[1]).getError()));
		}

		// Status 0 gives "Success", and its OK button finishes the activity.
		reply.set("{\"status\":0,\"message\":\"Demo created\"}");
		request();
		AlertDialog success = latestDialog();
		assertEquals("Success", title(success));
		assertEquals("Demo created", message(success));
		click(success.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(demo.isFinishing());
	}

	/** DemoActivity's field rules: checked in order, one field error at a time, each bad value caught. */
	@Test
	public void checksFieldsInOrder() {
		open();
		// Each rule holds the field id, its error text, the values it must reject and a value it
		// accepts. Accepted values mark edges: "2 John" passes as a name though "123" fails, port
		// "0" passes, and "#1 Brand!" passes as a brand.
		Object[][] rules = {
			{R.id.demoName, "Invalid name", new String[] {"", "123", "John  Doe", "J@ne"}, "2 John"},
			{R.id.demoEmail, "Invalid email format", new String[] {"", "john@", "john@example.c", "a b@x.com"}, "J.o+hn@ex-ample.co.uk"},
			{R.id.demoPass, "Password length cannot be zero", new String[] {" "}, "x"},
			{R.id.demoMobile, "Invalid phone number", new String[] {"49", "+4930", "030-1234", "4930 123"}, "49301"},
			{R.id.demoBrand, "Invalid brand name", new String[] {"", "123", "A  B"}, "#1 Brand!"},
			{R.id.demoSwitchIp, "Invalid ip address", new String[] {"", "256.1.1.1", "10.0.0", "a.b.c.d"}, "255.0.10.1"},
			{R.id.demoSwitchPort, "Invalid ip port", new String[] {"", "50a"}, "0"},
		};
		for (int i = 0; i < rules.length; i++) {
			int id = (Integer) rules[i][0];
			for (String bad : (String[]) rules[i][2]) {
				type(id, bad);
				save();
				// The bad value is the assertion message, so a failure names the case that broke.
				assertEquals(bad, rules[i][1], String.valueOf(field(id).getError()));
				// Every earlier field holds its accepted value and must show no error, so only the
				// field under test is flagged.
				for (int j = 0; j < i; j++) {
					assertNull(field((Integer) rules[j][0]).getError());
				}
			}
			// The accepted value stays in place so that the next rule's field is the first one
			// that fails.
			type(id, (String) rules[i][3]);
		}
		// With every field accepted, Save starts a request, and the port's earlier error is gone.
		request();
		assertNull(field(R.id.demoSwitchPort).getError());
	}
}
