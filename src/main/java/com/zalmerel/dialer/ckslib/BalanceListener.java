/*
 * Implementations are registered through CksNativeLibrary.addBalanceListener, as BalanceTest
 * shows.
 */
package com.zalmerel.dialer.ckslib;

/**
 * Receives the balance URL template from CksNativeLibrary, or the timeout of its request.
 */
public interface BalanceListener {
	public void onBalanceUrlResponse(String url);
	public void onBalanceURLRequestTimeout();
}
