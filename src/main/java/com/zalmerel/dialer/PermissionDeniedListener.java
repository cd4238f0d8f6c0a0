/*
 * Dialog click handler that reports denial to the helper's listener, whichever button was pressed.
 */
package com.zalmerel.dialer;

import android.content.DialogInterface;

final class PermissionDeniedListener implements DialogInterface.OnClickListener {
	final PermissionHelper helper;

	PermissionDeniedListener(PermissionHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		helper.listener.onPermissionsDenied();
	}
}
