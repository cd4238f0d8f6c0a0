/*
 * Callback pair for reporting whether requested permissions were granted or denied.
 */
package com.zalmerel.dialer;

public interface ConnectionListener {
	void onPermissionsGranted();

	void onPermissionsDenied();
}
