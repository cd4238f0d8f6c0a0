/*
 * Callbacks that CksNativeLibrary forwards from the native authentication flow, each usually
 * called after the related settings are saved through DialerSettings.
 */
package com.zalmerel.dialer.ckslib;

public interface AuthResponseListener {
	public void onReady();
	public void usingNewAuthSettings(int detectAddLen, byte[] detectAddress);
	/**
	 * CksNativeLibrary passes the terminal auth response bytes and their size as the first two
	 * arguments.
	 */
	public void RegistrationCompleted(byte[] filteredIPs, int filteredIPsLength, String licenseTitle, String expiryDate);
	public void StoreReportAddress(byte[] data, int length);
	public void reAuthenticate();
	public void ReRegister();
    public void UseCachedAuthSettings();
    public void authenticationVoid();
    public void authenticationTimeOut();
	void StoreServerAddress(byte[] data, int length);
	void UpdateDialerInformation();
}
