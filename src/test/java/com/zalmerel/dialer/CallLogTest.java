/*
 * Checks the History tab over a seeded call log. It covers which rows each filter shows and in
 * what order, that the table is trimmed, that tapping a row fills the Dialer, and that each clear
 * menu item removes its kind. seed writes rows straight into CallLogDb in one transaction and
 * stored reads them back oldest first, so every assertion can be traced from the row index.
 */
package com.zalmerel.dialer;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerel.dialer.calllog.CallEntry;
import com.zalmerel.dialer.calllog.CallLogAdapter;
import com.zalmerel.dialer.calllog.CallLogDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CallLogTest extends AppTest {
	private static final int[] TYPES = {Calls.OUTGOING_TYPE, Calls.OUTGOING_TYPE, Calls.INCOMING_TYPE, Calls.MISSED_TYPE};
	private Main main;

	/** Stores calls 0..count-1 (newest last) cycling outgoing, outgoing of 0 s, incoming, missed. */
	private void seed(int count) {
		CallLogDb db = new CallLogDb(app).open();
		db.database.beginTransaction();
		for (int i = 0; i < count; i++) {
			ContentValues row = new ContentValues();
			row.put("name", i % 2 == 0 ? "Name" + i : "");
			row.put("number", String.valueOf(i));
			row.put("type", TYPES[i % 4]);
			// Dates grow with i, so a higher number is a newer call.
			row.put("date", 1000000L * i);
			row.put("duration", i % 4 == 1 || i % 4 == 3 ? 0 : 5000);
			db.database.insert("calllog", null, row);
		}
		db.database.setTransactionSuccessful();
		db.database.endTransaction();
		db.close();
	}

	/** The numbers of the stored calls of one type, or of all with type 0. */
	private List<String> stored(int type) {
		CallLogDb db = new CallLogDb(app).open();
		List<String> numbers = new ArrayList<>();
		Cursor cur = type == 0 ? db.database.rawQuery("SELECT number FROM calllog ORDER BY date", null)
				: db.database.rawQuery("SELECT number FROM calllog WHERE type = ? ORDER BY date", new String[] {String.valueOf(type)});
		while (cur.moveToNext()) {
			numbers.add(cur.getString(0));
		}
		cur.close();
		db.close();
		return numbers;
	}

	private CallLogAdapter list() {
		return (CallLogAdapter) ((ListView) main.findViewById(R.id.log_list)).getAdapter();
	}

	/** Waits until the list holds size rows from newest to oldest. */
	private void shows(int size, String newest, String oldest) {
		// entries may be null until the adapter's first load, so it is checked first.
		await(() -> list().entries != null && list().entries.size() == size && list().entries.get(0).number.equals(newest)
				&& list().entries.get(size - 1).number.equals(oldest));
	}

	private Main history() {
		main = registeredMain();
		main.tabHost.setCurrentTab(0);
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** History lists the 50 newest of all, dialed or missed calls, trims the table to 500; a tapped row goes to the Dialer. */
	@Test
	public void historyListsCallsAndATapFillsTheDialer() {
		seed(520);
		history();
		shows(50, "519", "470");
		// Trimming 520 rows to 500 drops numbers 0 to 19, so the oldest row left is 20.
		assertEquals(500, stored(0).size());
		assertEquals("20", stored(0).get(0));
		click(main.findViewById(R.id.dialedLog));
		// Dialed shows only rows where i % 4 == 0: counting down from 516 by 4, the 50th is 516 -
		// 49 * 4 = 320. The 0 s outgoing rows are absent.
		shows(50, "516", "320");
		for (CallEntry call : list().entries) {
			assertEquals(Calls.OUTGOING_TYPE, call.type);
		}
		click(main.findViewById(R.id.missedLog));
		// Missed shows rows where i % 4 == 3: from 519 down by 4 to 323.
		shows(50, "519", "323");
		click(main.findViewById(R.id.allLog));
		shows(50, "519", "470");

		ListView log = main.findViewById(R.id.log_list);
		// Row 1 is number 518, an incoming call that has a name because 518 is even.
		log.performItemClick(list().getView(1, null, log), 1, 0);
		assertEquals(2, main.tabHost.getCurrentTab());
		// The Dialer's fields are checked after a second of looper time, so that delayed posts
		// have run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Name518", ((TextView) main.findViewById(R.id.dialerContact)).getText().toString());
		assertEquals("518", ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).getText().toString());
	}

	/** The menu clears dialed (calls of 0 s stay), received, missed, then all calls, and shows all calls again. */
	@Test
	public void menuClearsEachKindOfCall() {
		seed(8);
		history();
		shows(8, "7", "0");
		// Item 3 clears dialed calls: rows 0 and 4 go, while the 0 s outgoing rows 1 and 5 stay,
		// leaving 7 down to 1.
		shadowOf(main).clickMenuItem(3);
		shows(6, "7", "1");
		assertEquals(List.of("1", "5"), stored(Calls.OUTGOING_TYPE));
		// Item 4 removes the incoming rows 2 and 6, leaving 7, 5, 3 and 1.
		shadowOf(main).clickMenuItem(4);
		shows(4, "7", "1");
		assertEquals(List.of(), stored(Calls.INCOMING_TYPE));
		// Item 5 removes the missed rows 3 and 7, leaving 5 and 1.
		shadowOf(main).clickMenuItem(5);
		shows(2, "5", "1");
		click(main.findViewById(R.id.dialedLog));
		shadowOf(main).clickMenuItem(2);
		// the dialed list is empty already, so wait for the table too
		await(() -> stored(0).isEmpty() && list().entries.isEmpty());
	}
}
