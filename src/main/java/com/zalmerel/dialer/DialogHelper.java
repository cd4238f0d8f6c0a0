/*
 * Stateless helper for a one-button message dialog.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogHelper {
	/**
	 * Shows message in a dialog with an OK button.
	 */
	public static void showAlert(Context context, String message) {
		// A null listener still lets OK dismiss the dialog.
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}
}
