/*
 * Receives connection state changes with optional message text.
 */
package com.zalmerel.dialer.ckslib;

import com.component.ConnectionState;

public interface StatusListener {
	public void onState(ConnectionState state, String text);
}
