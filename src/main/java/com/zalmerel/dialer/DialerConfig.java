/*
 * Public static, non-final settings read by the auth and DNS code; since none is final, each can
 * be reassigned at run time.
 */
package com.zalmerel.dialer;

/**
 * The build's constants.
 */
public final class DialerConfig {
	public static String clientId = "1";
	public static String dialerId = "1";

	/**
	 * XOR-encoded auth hosts. They are hidden in this build, so the list is empty.
	 */
	public static String[] authDomains = {};

	/**
	 * Default DNS servers, first octet in the high byte as DeviceInfo.hostToInt packs them.
	 * AuthManager sends them low byte first. Same servers as dnsAddresses.
	 */
	public static int[] defaultDnsServers = { 0x0AFFFF35 };
	/**
	 * Index i here and index i in defaultDnsServers must name the same server.
	 */
	public static String[] dnsAddresses = { "10.255.255.53" };
}
