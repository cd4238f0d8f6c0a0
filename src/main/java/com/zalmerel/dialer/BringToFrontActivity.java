/*
 * Has no screen of its own: it asks for Main with reorder and single-top flags and then finishes
 * at once, so only Main is left showing.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started when a call has ended: brings Main's screen back to the front and finishes.
 */
public class BringToFrontActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, Main.class);
		// Reorder-to-front lifts an existing Main instead of stacking a second copy, and
		// single-top lets a Main already on top take the intent without being recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
