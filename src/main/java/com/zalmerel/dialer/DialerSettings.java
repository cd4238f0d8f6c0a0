/*
 * Stores the dialer's server configuration, branding and profile state in the default
 * SharedPreferences, under the key names held in its static fields. Byte lists of addresses and
 * ports are written as Base64 strings beside an integer count. The save methods overlap: for
 * example, saveVpnConfig and saveDnsConfig both write the DNS and auth lists and the version
 * stamp. A few values, such as serverAddress and the AuthManager mcc and mnc, live only in static
 * memory, not in preferences. The version checks compare the stored last dialer version with a
 * given string or with the running app's version.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.zalmerel.dialer.auth.AuthManager;
import com.zalmerel.dialer.device.DeviceInfo;

@SuppressWarnings("unused")
public final class DialerSettings {
	public static String reportSendKey = "bReportSend";
	public static String dnsReceivedForVersionKey = "dns_received_for_version";
	public static String successProtocolKey = "pref_success_protocol";
	public static String ignoreSilenceKey = "pref_ignore_silence";

	public static String opcodeKey = "opcode";
	public static String cacheOpcodeKey = "cacheopcode";
	public static String accountNameKey = "accountName";
	public static String accountPrefixKey = "account@";
	public static String accountKeySetKey = "accountkeySet";
	public static String usernameKey = "username";
	public static String passwordKey = "password";
	public static String phoneNoKey = "phoneno";
	public static String echoOption2Key = "echooption2";
	public static String audioOptionKey = "audiooption";

	/**
	 * Each list is a pair: a Count key holding an int and a List key holding the Base64 of the raw
	 * bytes. The save methods below write both halves together, except that saveVpnIpLists updates
	 * only the IP count.
	 */
	public static String vpnIpCountKey = "iNumberOfVpnIp";
	public static String vpnIpListKey = "vpn_ip_list";
	public static String vpnPortHttpdCountKey = "iNumberofVpnPortHttpd";
	public static String vpnPortHttpdListKey = "vpn_port_list_httpd";

	public static String dnsIpCountKey = "iNumberOfDnsIp_v9";
	public static String dnsIpListKey = "dns_ip_list_v9";
	public static String authIpCountKey = "number_of_auth_ip";
	public static String authIpListKey = "auth_ip_list";

	public static String reportIpCountKey = "iNumberOfReportIp";
	public static String reportIpListKey = "report_ip_list";

	public static String vpnPortUdpCountKey = "iNumberOfVpnPortUdp";
	public static String vpnPortUdpListKey = "vpn_port_list_udp";
	public static String vpnPortTcpCountKey = "iNumberOfVpnPortTcp";
	public static String vpnPortTcpListKey = "vpn_port_list_tcp";
	public static String vpnPortTlsCountKey = "iNumberOfVpnPortTls";
	public static String vpnPortTlsListKey = "vpn_port_list_tls";

	public static String httpdHandshakeSupportedKey = "httpd_handshake_supported";
	public static String frontDomainKey = "front_domain";
	public static String subDomainKey = "sub_domain";
	public static String appDomainKey = "app_domain";
	public static String authDomainResolvedKey = "auth_domain_resolved";
	public static String savedAuthIndexKey = "saved_auth_index";
	public static String rtpDataKey = "rtp_data";
	public static String quickRegKey = "quick_reg";
	public static String forceUpdateKey = "force_update";

	// dialer info
	public static String dialerNameKey = "dialername";
	public static String dialerFooterKey = "dialerfooter";
	public static String dialerIvrKey = "dialerivr";
	public static String dialerOpcodeEditKey = "dialeropcodeedit";

	public static String useBalanceServerKey = "bUseBalanceServer";
	public static String dialerBalanceUrlKey = "dialerbalanceurl";
	public static String dialerContactNameKey = "dialerContactName";
	public static String balanceIpKey = "balanceip";
	public static String balancePortKey = "balanceport";
	public static String dialerContactNumberKey = "dialerContactNumber";
	public static String dialerContactIdKey = "dialerContactId";

	public static String authTimeKey = "authtime";
	/**
	 * Set in memory by saveVpnConfig and saveDnsConfig. No key persists it, so it is null again
	 * after a process restart until one of them runs.
	 */
	public static String serverAddress;

	// options
	public static String useVpnKey = "use_vpn";
	public static String usePhoneNoKey = "use_phone_no";
	public static String allowSipIncomingKey = "allow_sip_incoming";
	public static String reauthenticatingCountKey = "PREF_COUNT_REAUTHENTICATING";

	public static String lastDialerVersion;

	public static int lastRtpId = 0;
	public static String onKey = "on";
	public static String noProfileKey = "noprofile";

	public static boolean registrationPending;
	public static boolean registrationDone;
	public static boolean sipEnabled = true;
	public static boolean accessPointFlag;
	public static boolean connectivityDetected;

	public static enum ConnectivityState {
		Connectivity_None,
		Connectivity_Limited,
		Connectivity_Selected,
		Connectivity_Full
	}

	/**
	 * Writes every VPN, DNS and auth list plus the dialer branding in one editor and one commit,
	 * so readers see all the new values or none. The subDomain argument is stored under
	 * front_domain and mSubDomain under sub_domain. mcc, mnc and aServerAddress only update static
	 * fields and are lost on restart. A null context returns before anything changes, including
	 * those static fields.
	 */
	public static void saveVpnConfig(
			Context context,
			int iNumberOfVpnIp,
			byte[] bytevpniplistid,
			int iNumberOfVpnPortUdp,
			byte[] bytevpnportlistidudp,
			int iNumberOfVpnPortTcp,
			byte[] bytevpnportlistidtcp,
			int iNumberOfVpnPortTls,
			byte[] bytevpnportlistidtls,
			boolean bHttpsuport,
			String subDomain,
			String mSubDomain,
			String appDomain,
			int iNumberofVpnPortHttpd,
			byte[] bytevpnportlistidhttpd,
			String name,
			String ivr,
			String footer,
			long authTime,
			int iNumberOfDnsIp,
			byte[] bytednsIplisyLid,
			int iNumberOfAuthIp,
			byte[] byteauthIplisyLid,
			String mcc,
			String mnc,
			String aServerAddress
	) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(vpnIpCountKey, iNumberOfVpnIp);
		// Base64.DEFAULT wraps output every 76 characters and adds a trailing newline, so the
		// stored strings contain line breaks.
		String str_vpniplistid = Base64.encodeToString(bytevpniplistid, Base64.DEFAULT);
		editor.putString(vpnIpListKey, str_vpniplistid);

		editor.putInt(vpnPortUdpCountKey, iNumberOfVpnPortUdp);
		String str_vpnportlistidudp = Base64.encodeToString(bytevpnportlistidudp, Base64.DEFAULT);
		editor.putString(vpnPortUdpListKey, str_vpnportlistidudp);

		editor.putInt(vpnPortTcpCountKey, iNumberOfVpnPortTcp);
		String str_vpnportlistidtcp = Base64.encodeToString(bytevpnportlistidtcp, Base64.DEFAULT);
		editor.putString(vpnPortTcpListKey, str_vpnportlistidtcp);

		editor.putInt(vpnPortTlsCountKey, iNumberOfVpnPortTls);
		String str_vpnportlistidtls = Base64.encodeToString(bytevpnportlistidtls, Base64.DEFAULT);
		editor.putString(vpnPortTlsListKey, str_vpnportlistidtls);

		editor.putBoolean(httpdHandshakeSupportedKey, bHttpsuport);
		editor.putString(frontDomainKey, subDomain);
		editor.putString(subDomainKey, mSubDomain);
		editor.putString(appDomainKey, appDomain);
		editor.putInt(vpnPortHttpdCountKey, iNumberofVpnPortHttpd);
		String str_vpnportlistidhttpd = Base64.encodeToString(bytevpnportlistidhttpd, Base64.DEFAULT);
		editor.putString(vpnPortHttpdListKey, str_vpnportlistidhttpd);

		editor.putString(dialerNameKey, name);
		editor.putString(dialerIvrKey, ivr);
		editor.putString(dialerFooterKey, footer);
		editor.putLong(authTimeKey, authTime);

		editor.putInt(dnsIpCountKey, iNumberOfDnsIp);
		String str_dnsiplistid = Base64.encodeToString(bytednsIplisyLid, Base64.DEFAULT);
		editor.putString(dnsIpListKey, str_dnsiplistid);

		editor.putInt(authIpCountKey, iNumberOfAuthIp);
		String str_authIplisyLid = Base64.encodeToString(byteauthIplisyLid, Base64.DEFAULT);
		editor.putString(authIpListKey, str_authIplisyLid);

		// Stamps the stored DNS data with the running app's version name.
		editor.putString(dnsReceivedForVersionKey, DeviceInfo.getAppVersionName(context));
		AuthManager.mcc = mcc;
		AuthManager.mnc = mnc;
		serverAddress = aServerAddress;

		// commit writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Refreshes the VPN IP list and the three port lists, but only the IP count. The UDP, TCP and
	 * TLS count keys keep whatever saveVpnConfig last wrote, so port arrays of a different length
	 * leave each count and list out of step.
	 */
	public static void saveVpnIpLists(
			Context context,
			int iNumberOfVpnIp,
			byte[] bytevpniplistid,
			byte[] bytevpnportlistidudp,
			byte[] bytevpnportlistidtcp,
			byte[] bytevpnportlistidtls
	) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(vpnIpCountKey, iNumberOfVpnIp);
		String str_vpniplistid = Base64.encodeToString(bytevpniplistid, Base64.DEFAULT);
		editor.putString(vpnIpListKey, str_vpniplistid);

		String str_vpnportlistidudp = Base64.encodeToString(bytevpnportlistidudp, Base64.DEFAULT);
		editor.putString(vpnPortUdpListKey, str_vpnportlistidudp);

		String str_vpnportlistidtcp = Base64.encodeToString(bytevpnportlistidtcp, Base64.DEFAULT);
		editor.putString(vpnPortTcpListKey, str_vpnportlistidtcp);

		String str_vpnportlistidtls = Base64.encodeToString(bytevpnportlistidtls, Base64.DEFAULT);
		editor.putString(vpnPortTlsListKey, str_vpnportlistidtls);

		editor.commit();
	}

	/**
	 * Uses apply, which updates memory at once and writes to disk in the background, unlike the
	 * commit used by the other savers.
	 */
	public static void saveContactInfo(Context context, String name, String phoneNo) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(dialerContactNameKey, name);
		editor.putString(dialerContactNumberKey, phoneNo);
		editor.apply();
	}

	/**
	 * Writes the same four branding keys as saveVpnConfig without touching any address list.
	 */
	public static void saveDialerInfo(Context context, String name, String ivr, String footer, long authTime) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(dialerNameKey, name);
		editor.putString(dialerIvrKey, ivr);
		editor.putString(dialerFooterKey, footer);
		editor.putLong(authTimeKey, authTime);
		editor.commit();
	}

	/**
	 * Replaces the report IP count and list, the same pair that saveDnsConfig writes.
	 */
	public static void saveReportIps(Context context, byte[] reportIp, int iNumberOfReportIp) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(reportIpCountKey, iNumberOfReportIp);
		String strReportIpList = Base64.encodeToString(reportIp, Base64.DEFAULT);
		editor.putString(reportIpListKey, strReportIpList);
		editor.commit();
	}

	/**
	 * Writes the DNS, auth and report lists plus server-supplied flags in one commit, and
	 * re-stamps the DNS version key as saveVpnConfig does. aServerAddress goes only to the static
	 * serverAddress.
	 */
	public static void saveDnsConfig(
			Context context,
			byte[] bytednsIplisyLid,
			int iNumberOfDnsIp,
			byte[] byteauthIplisyLid,
			int iNumberOfAuthIp,
			byte[] reportIp,
			int iNumberOfReportIp,
			boolean bReportSend,
			int successProtocol,
			boolean ignoreSilence,
			String aServerAddress,
			boolean forceUpdate
	) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(dnsIpCountKey, iNumberOfDnsIp);
		String str_dnsiplistid = Base64.encodeToString(bytednsIplisyLid, Base64.DEFAULT);
		editor.putString(dnsIpListKey, str_dnsiplistid);
		editor.putInt(authIpCountKey, iNumberOfAuthIp);
		String str_authIplisyLid = Base64.encodeToString(byteauthIplisyLid, Base64.DEFAULT);
		editor.putString(authIpListKey, str_authIplisyLid);
		editor.putInt(reportIpCountKey, iNumberOfReportIp);
		String strReportIpList = Base64.encodeToString(reportIp, Base64.DEFAULT);
		editor.putString(reportIpListKey, strReportIpList);

		editor.putBoolean(reportSendKey, bReportSend);
		editor.putString(dnsReceivedForVersionKey, DeviceInfo.getAppVersionName(context));
		editor.putInt(successProtocolKey, successProtocol);
		editor.putBoolean(ignoreSilenceKey, ignoreSilence);
		serverAddress = aServerAddress;
		editor.putBoolean(forceUpdateKey, forceUpdate);

		editor.commit();
	}

	/**
	 * Returns the noprofile flag, which resetProfile sets to true. It is false when the key is
	 * absent or the context is null.
	 */
	public static boolean hasProfile(Context context) {
		if (context == null) {
			return false;
		}
		return PrefsHelper.getBoolean(context, noProfileKey, false);
	}

	/**
	 * Compares with equalsIgnoreCase: stored 3.2 against latest 3.2 gives false, and latest 3.3
	 * gives true. An absent or empty stored value gives true, and so does a null latestVersion
	 * against a non-empty stored one.
	 */
	public static boolean needsVersionUpdate(Context context, String latestVersion) {
		if (context == null) {
			return false;
		}
		boolean newVersion = false;
		String lastDialerVersionUpdate = PrefsHelper.getString(context, "lastdialerversionupdate", null);
		if (lastDialerVersionUpdate == null || lastDialerVersionUpdate.isEmpty()) {
			newVersion = true;
		}
		else if (!lastDialerVersionUpdate.equalsIgnoreCase(latestVersion)) {
			newVersion = true;
		}
		return newVersion;
	}

	public static boolean isNewerDialerVersion(Context context) {
		if (context == null) {
			return false;
		}
		String version = PrefsHelper.getString(context, "lastdialerversionupdate", null);
		if (version != null) {
			// Only the first two dot-separated parts count, so 4.1.7 compares as 4.1, while 4, 4.
			// and .1 fail the length checks and return false. Non-digit parts make parseInt throw
			// NumberFormatException, which is not caught here.
			String sVersion[] = version.split("\\.");
			if (sVersion.length < 2 || sVersion[0].length() <= 0 || sVersion[1].length() <= 0) {
				return false;
			}
			int majorVersion = Integer.parseInt(sVersion[0]);
			int minorVersion = Integer.parseInt(sVersion[1]);
			int[] parts = DeviceInfo.getVersionParts(context);
			// True when the stored major exceeds the app's, or the majors are equal and the stored
			// minor is higher. Stored 4.1 against app 4.0 gives true; 3.9 against 4.0 gives false.
			if (majorVersion > parts[0] || (majorVersion >= parts[0] && minorVersion > parts[1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wipes every preference except opcode, username, password and phone number, then marks the
	 * profile as saved so hasProfile returns true. Any of those four that was absent is
	 * rewritten as 0 or "".
	 */
	public static void resetProfile(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int opcode = preferences.getInt(opcodeKey, 0);
		String username = preferences.getString(usernameKey, "");
		String pwd = preferences.getString(passwordKey, "");
		String mobile = preferences.getString(phoneNoKey, "");
		SharedPreferences.Editor editor = preferences.edit();
		// At commit, SharedPreferences applies clear before any puts on the same editor, so the
		// four restored values survive whatever the call order.
		editor.clear();

		editor.putInt(opcodeKey, opcode);
		editor.putString(usernameKey, username);
		editor.putString(passwordKey, pwd);
		editor.putString(phoneNoKey, mobile);
		editor.putBoolean(noProfileKey, true);
		editor.commit();
	}
}
