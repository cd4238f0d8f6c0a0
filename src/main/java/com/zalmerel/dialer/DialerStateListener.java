/*
 * Callback through which CallManager passes connection states and their info text on to the UI.
 */
package com.zalmerel.dialer;

import com.component.ConnectionState;

public interface DialerStateListener {
	void onStateChanged(ConnectionState state, String info);
}
