/*
 * Drives authentication through the native library. scheduleAuth starts a worker thread that
 * detects connectivity once, resolves or reuses cached auth server addresses, then gathers mobile
 * codes, credentials and cached opcodes and pushes them, with the auth and DNS addresses, into the
 * library. It connects unless the device looks rooted, with exceptions for mnc "0" and forceAuth.
 * The library answers through the listener methods, which cache server lists in preferences or
 * clear the address state and retry after four seconds. serverCount, addressesLoaded and
 * retryPending are shared by the worker thread, these callbacks and CallManager.reRegister, and
 * each scheduleAuth cancels the previous thread first.
 */
package com.zalmerel.dialer.auth;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.zalmerel.dialer.CallManager;
import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerConfig;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.DialerSettings.ConnectivityState;
import com.zalmerel.dialer.IpAddressBytes;
import com.zalmerel.dialer.NetworkDiagnostics;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.ckslib.AuthResponseListener;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.device.DeviceInfo;
import com.zalmerel.dialer.root.RootChecker;
import com.component.ConnectionState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.regex.Pattern;

public final class AuthManager implements AuthResponseListener {
	public CksNativeLibrary library					= null;
	/**
	 * When true, the next auth run skips the cached opcode and auth time; the run clears it before
	 * sending credentials.
	 */
	public boolean			 retryPending			= false;
	/**
	 * Only the latest thread is tracked; cancelAuth interrupts it and drops the reference.
	 */
	private Thread           authThread             = null;
	/**
	 * Number of 4-byte auth addresses, passed to SetAddresses; callbacks from the library
	 * overwrite it.
	 */
	public int				 serverCount			= 0;
	/**
	 * While false, loadServerAddresses resolves the auth servers again, provided connectivity is
	 * Full.
	 */
	public boolean			 addressesLoaded		= false;
	/**
	 * Stays Connectivity_None until the first detection run, and its ordinal is sent with the
	 * credentials.
	 */
	private ConnectivityState connectivityType		= ConnectivityState.Connectivity_None;
	public boolean           retryScheduled			= false;
	/**
	 * Static, so it is shared by all instances; onSettingsChanged fires on each auth run once mcc
	 * and mnc are settled.
	 */
	private static AuthCallback settingsCallback;

	/**
	 * Read from opcodeKey on each run and saved as the cache opcode when the library reports new
	 * settings.
	 */
	private int authMode;

	/**
	 * Reset to "0" during connectivity detection; an mnc of "0" allows connecting even on a device
	 * that looks rooted.
	 */
	public static String     mcc 					= "0";
	public static String     mnc 					= "0";
	/**
	 * Set by usingNewAuthSettings, cleared when the MCC/MNC override is used, and passed to
	 * setCredentials.
	 */
	public static boolean	 useNewSettings			= false;
	public static boolean	 settingsPending		= false;

	public interface AuthCallback {
		void onSettingsChanged();
		void restartAuth();
	}

	public static AuthCallback getCallback() {
		return settingsCallback;
	}

	public static void setCallback(AuthCallback callback) {
		AuthManager.settingsCallback = callback;
	}

	public AuthManager(CksNativeLibrary library) {
		this.library = library;

		if (library != null) {
			library.addAuthResponseListener(this);
		}

		// A positive cached count marks the addresses as loaded, so the first run skips
		// resolution.
		serverCount = PrefsHelper.getInt(CksTabService.getContext(),
				DialerSettings.authIpCountKey, 0);

		if (serverCount > 0) {
			addressesLoaded = true;
		} else {
			addressesLoaded = false;
		}
	}

	public static boolean isIpAddress(String ipAddress) {
		boolean matches = false;

		if (Pattern.compile(
				"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$")
				.matcher(ipAddress).matches()) {
			matches = true;
		}

		return matches;
	}

	/**
	 * Resolves only while addresses are not loaded and connectivity is Full; an empty resolution
	 * result leaves everything unchanged, so the next run tries again.
	 */
	private void loadServerAddresses() {
		if (!addressesLoaded) {
			if (connectivityType == ConnectivityState.Connectivity_Full) {
				library.UpdateDialerState(ConnectionState.EAuthenticating.code, "");

				List<String> addresses = NetworkDiagnostics.resolveAuthAddresses();

				if (addresses.size() > 0) {
					Log.d("Authentication", "Auth ip list: " + addresses.toString());
					int[] array = new int[addresses.size()];
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					DataOutputStream dataOut = new DataOutputStream(byteOut);
					byte[] data;

					try {
						// writeInt is big-endian, so the stored blob holds 4 bytes per address: 3
						// addresses give 12 bytes and a count of 3. The count is taken from the blob,
						// so an address that fails to convert ends the list there.
						for (int i = 0; i < addresses.size(); i++) {
							array[i] = DeviceInfo.hostToInt(addresses.get(i));
							dataOut.writeInt(DeviceInfo.hostToInt(addresses.get(i)));
						}
					} catch (Exception ex) {
						Log.e("", ex.toString());
					}

					data = byteOut.toByteArray();

					// The count is taken from the blob, so 12 bytes give 3 addresses.
					int count = data.length / 4;
					PrefsHelper.putInt(CksTabService.getContext(), DialerSettings.authIpCountKey,
							count);
					serverCount = count;

					// Stored as Base64, and applyAddresses decodes it back into the byte list sent
					// to the library.
					String encoded = Base64.encodeToString(data, Base64.DEFAULT);
					PrefsHelper.putString(CksTabService.getContext(), DialerSettings.authIpListKey,
							encoded);

					addressesLoaded = count > 0;
				}
			}
		}
	}

	/**
	 * Builds the auth and DNS address byte lists and their counts from the custom settings, the
	 * cache or the built-in defaults, and hands them to SetAddresses.
	 */
	private void applyAddresses() {
		int count = serverCount;
		int portCount = 0;
		String portList = null;
		byte[] auth = new byte[] {};
		byte[] ports = new byte[] {};
		String list = null;

		/* Auth IP */
		if (CallManager.customAuthIp) {
			String savedAddress = PrefsHelper.getString(CksTabService.getContext(),
					"auth_ip_1", "");

			String[] input = new String[1];
			input[0] = savedAddress;

			// Only a non-empty saved address is sent; an empty one sends no auth address.
			if (savedAddress != null && savedAddress.length() > 0) {
				auth = IpAddressBytes.toIpBytes(input);
				// A custom auth address replaces the cached list with a single entry.
				count = 1;
			} else {
				count = 0;
			}
		} else {
			/* Get Cached Address */
			list = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.authIpListKey, "");

			// Cached bytes are used only when the count is positive; otherwise the list stays
			// empty.
			if (count > 0 && list != null && list.length() > 0) {
				auth = Base64.decode(list, Base64.DEFAULT);
			}
		}

		/* DNS */
		if (CallManager.customDnsIp) {
			String savedAddress = PrefsHelper.getString(CksTabService.getContext(),
					"dns_ip_custom", "");

			String[] input = new String[1];
			input[0] = savedAddress;

			// An empty custom DNS setting leaves portCount 0 and the byte list empty.
			if (savedAddress != null && savedAddress.length() > 0) {
				ports = IpAddressBytes.toIpBytes(input);
				portCount = 1;
			}

			// With a custom DNS address, the auth count is set to 0, so the library gets no auth
			// addresses even if one was set above.
			count = 0;
		} else {
			portCount = PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.dnsIpCountKey,
					DialerConfig.defaultDnsServers.length);
			portList = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.dnsIpListKey,
					"");

			String cachedVersion =
					PrefsHelper.getString(CksTabService.getContext(), DialerSettings.dnsReceivedForVersionKey, "");
			String currentVersion = DeviceInfo.getAppVersionName(CksTabService.getContext());
			boolean isVersionSame = currentVersion.equals(cachedVersion);

			// Cached DNS bytes are used only if they were stored under the current app version
			// name; otherwise the built-in defaults are used.
			if (portList != null && portList.length() > 0 && isVersionSame) {
				ports = Base64.decode(portList, Base64.DEFAULT);
			} else {
				portCount = DialerConfig.defaultDnsServers.length;
				ports = new byte[DialerConfig.defaultDnsServers.length * 4];
				int packetOffset = 0;

				for (int i = 0; i < DialerConfig.defaultDnsServers.length; i++) {
					int d = DialerConfig.defaultDnsServers[i];
					byte[] b = new byte[4];
					// Written low byte first: a value of 0x01020304 becomes 04 03 02 01, unlike
					// the big-endian auth blob, and each default server fills 4 bytes.
					b[3] = (byte) (d >> 24);
					b[2] = (byte) (d >> 16);
					b[1] = (byte) (d >> 8);
					b[0] = (byte) d;

					System.arraycopy(b, 0, ports, packetOffset, 4);
					packetOffset += 4;
				}
			}
		}

		/* Report */
		int reportPortCount = PrefsHelper.getInt(CksTabService.getContext(),
				DialerSettings.reportIpCountKey, 0);
		String reportPortList = PrefsHelper.getString(CksTabService.getContext(),
				DialerSettings.reportIpListKey, "");
		byte[] reportPorts = new byte[] {};

		if (reportPortList != null && reportPortList.length() > 0) {
			reportPorts = Base64.decode(reportPortList, Base64.DEFAULT);
		}

		// Consumed once: the flag is cleared and the auth count sent is 0, while the auth bytes
		// are still passed.
		if (CallManager.resetAddresses) {
			CallManager.resetAddresses = false;
			count = 0;
		}

		library.SetAddresses(count, auth, portCount, ports);
	}

	private void scheduleRetry() {
		// The retry ignores cached opcode and time, and retryScheduled is reset before the
		// 4-second delayed run.
		retryPending = true;
		retryScheduled = false;
		scheduleAuth(4000);
	}

	@Override
	public void authenticationVoid() {
		// Dropping the count and the loaded flag makes the retry resolve the auth servers again.
		serverCount = 0;
		addressesLoaded = false;
		scheduleRetry();
	}

	@Override
	public void authenticationTimeOut() {
		serverCount = 0;
		addressesLoaded = false;
		scheduleRetry();
	}

	@Override
	public void onReady() {

	}

	@Override
	public void UseCachedAuthSettings() {

		if (library == null) {
			return;
		}

		int prefixIpCount =
				PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.vpnIpCountKey, 0);
		byte[] prefixIpList = Base64.decode(
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.vpnIpListKey, ""),
				Base64.DEFAULT);

		/* Port Count */
		int udpPortCount =
				PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.vpnPortUdpCountKey, 0);
		byte[] udpPortList = Base64.decode(
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.vpnPortUdpListKey, ""),
				Base64.DEFAULT);

		int tcpPortCount =
				PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.vpnPortTcpCountKey, 0);
		byte[] tcpPortList = Base64.decode(
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.vpnPortTcpListKey, ""),
				Base64.DEFAULT);

		int tlsPortCount =
				PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.vpnPortTlsCountKey, 0);
		byte[] tlsPortList = Base64.decode(
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.vpnPortTlsListKey, ""),
				Base64.DEFAULT);

		/* Httpd */
		boolean httpdSupported =
				PrefsHelper.getBoolean(CksTabService.getContext(), DialerSettings.httpdHandshakeSupportedKey, false);
		int httpdPortCount =
				PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.vpnPortHttpdCountKey, 0);
		byte[] httpdPortList = Base64.decode(
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.vpnPortHttpdListKey, ""),
				Base64.DEFAULT);

		/* Domains */
		String frontDomain =
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.frontDomainKey, "");
		String subDomain =
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.subDomainKey, "");
		String appDomain =
				PrefsHelper.getString(CksTabService.getContext(), DialerSettings.appDomainKey, "");

		library.setCachedAttributes(prefixIpCount, prefixIpList,
				udpPortCount, udpPortList, tcpPortCount, tcpPortList, tlsPortCount, tlsPortList,
				httpdSupported, httpdPortCount, httpdPortList,
				frontDomain, subDomain, appDomain);
	}

	@Override
	public void ReRegister() {
		// Starts an immediate auth run without marking a retry, so cached opcode and time can
		// still be used.
		scheduleAuth(0);
	}

	@Override
	public void usingNewAuthSettings(int authServerCount, byte[] portList) {
		// The current authMode becomes the cached opcode that later non-retry runs send when
		// prefix addresses are cached.
		PrefsHelper.putInt(CksTabService.getContext(), DialerSettings.cacheOpcodeKey, authMode);
		serverCount = authServerCount;
		useNewSettings = true;
		settingsPending = false;
	}

	@Override
	public void StoreReportAddress(byte[] reportAddresses, int reportAddressCount) {

	}

	@Override
	public void StoreServerAddress(byte[] authenticationServerAddresses, int authenticationServerAddressCount) {
		// Count and blob are cached even when empty, but the domain-resolved flag is set in the
		// preferences and the library only for a non-empty list.
		PrefsHelper.putInt(CksTabService.getContext(), DialerSettings.authIpCountKey, authenticationServerAddressCount);
		serverCount = authenticationServerAddressCount;

		String encoded = Base64.encodeToString(authenticationServerAddresses, Base64.DEFAULT);
		PrefsHelper.putString(CksTabService.getContext(), DialerSettings.authIpListKey,
				encoded);

		if (authenticationServerAddressCount > 0 && authenticationServerAddresses != null &&
				authenticationServerAddresses.length > 0) {
			/* Store in Preference */
			PrefsHelper.putBoolean(CksTabService.getContext(), DialerSettings.authDomainResolvedKey, true);

			/* Store in Library */
			library.SetAuthDomainResolved(true);
		}
	}

	@Override
	public void UpdateDialerInformation() {
		// Asks the library to report ERegistered.
		library.UpdateDialerState(ConnectionState.ERegistered.code, "");
	}

	@Override
	public void RegistrationCompleted(byte[] prefixServerAddresses, int prefixServerAddressCount,
									  String mobileCountryCode, String mobileNetworkCode) {
		// The prefix server count replaces serverCount, and the server's codes stay in mcc and mnc
		// until the next run overwrites them.
		serverCount = prefixServerAddressCount;
		mcc = mobileCountryCode;
		mnc = mobileNetworkCode;
	}

	@Override
	public void reAuthenticate() {
		scheduleRetry();
	}

	/* Auth Thread */
	public void scheduleAuth(final int delay) {
		if (library == null) {
			return;
		}

		cancelAuth();

		if (!DeviceInfo.isNetworkConnected(CksTabService.getContext())) {
			library.UpdateDialerState(ConnectionState.EConnectionError.code, "You are offline!");
			return;
		}

		// Proceeds only when hasProfile returns true.
		if (!DialerSettings.hasProfile(CksTabService.getContext())) {
			return;
		}

		authThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (delay > 0) {
						Thread.sleep(delay);
					}

					// Connectivity is detected only while connectivityDetected is unset. This class never clears
					// it.
					if (!DialerSettings.connectivityDetected) {
						mcc = "0";
						mnc = "0";
						Log.d("Authentication", "detecting network");
                        library.UpdateDialerState(ConnectionState.EAuthenticating.code, "");

						connectivityType = NetworkDiagnostics.checkConnectivity();
						Log.i("Authentication", "Connectivity Type: " + connectivityType.toString());
						DialerSettings.connectivityDetected = true;
					}

					// Runs after detection, so connectivityType is known when deciding whether to
					// resolve.
					loadServerAddresses();

					authMode =
							PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.opcodeKey, 0);
					PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.cacheOpcodeKey, 0);

					// The override replaces the device's codes and forces useNewSettings off for
					// this run.
					if (CallManager.overrideMccMnc) {
						mcc = CallManager.overrideMcc;
						mnc = CallManager.overrideMnc;

						useNewSettings = false;
					} else {
						mcc = DeviceInfo.getMobileCountryCode(CksTabService.getContext());
						mnc = DeviceInfo.getMobileNetworkCode(CksTabService.getContext());
					}

					Log.d("Authentication", "final mcc mnc: " + mcc + ", " + mnc);

					if (settingsCallback != null) {
						settingsCallback.onSettingsChanged();
					}

					int prefixIpCount =
							PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.vpnIpCountKey, 0);
					int cacheOpcode = 0;
					long cacheAuthTime = 0;

					// Cached opcode and auth time are sent only when no retry is pending and
					// prefix addresses are cached; otherwise both stay 0.
					if ((!retryPending) && (prefixIpCount > 0)) {
						cacheOpcode =
								PrefsHelper.getInt(CksTabService.getContext(), DialerSettings.cacheOpcodeKey, 0);
						Context context = CksTabService.getContext();

						if (context != null) {
							cacheAuthTime = PreferenceManager.getDefaultSharedPreferences(
									context).getLong(DialerSettings.authTimeKey, 0);
						}
					}

					retryPending = false;

					String usernameKey = DialerSettings.usernameKey;
					String passwordKey = DialerSettings.passwordKey;

					String username = PrefsHelper.getString(CksTabService.getContext(),
							usernameKey,
							"");
					String password = PrefsHelper.getString(CksTabService.getContext(),
							passwordKey,
							"");

					String phoneNo =
							PrefsHelper.getString(CksTabService.getContext(), DialerSettings.phoneNoKey, "");

					// Credentials are sent only when both username and password are non-empty;
					// otherwise the run still applies addresses and may connect.
					if ((username != null) && (username.length() != 0) &&
							((password != null) && (password.length() != 0))) {
						int[] version = DeviceInfo.getVersionParts(CksTabService.getContext());
						int successProtocol = PrefsHelper.getInt(CksTabService.getContext(),
								DialerSettings.successProtocolKey, 0);

						// A custom DNS address always sends cache opcode 0.
						if (CallManager.customDnsIp)
						{
							cacheOpcode = 0;
						}

						boolean customAddress = false;

						if (CallManager.customAuthIp || CallManager.customDnsIp) {
							customAddress = true;
						}

						// Device id joined to the package name with "-".
						String deviceID = DeviceInfo.getDeviceId(CksTabService.getContext()) + "-" +
								CksTabService.getContext().getPackageName();
						String appVersion = DeviceInfo.getAppVersionName(CksTabService.getContext());
						CksNativeLibrary instance = CksNativeLibrary.getInstance();

						boolean fsmAssisted = false;
						// The version field joins the app version and the component version, e.g.
						// "3.1" and "7" give "3.1.7".
						library.setCredentials(DialerConfig.clientId, "2",
								Build.VERSION.RELEASE, Build.MODEL, deviceID,
								mcc, mnc, authMode,
								username, password, phoneNo, cacheOpcode, cacheAuthTime,
								version[0], version[1],
								instance != null ? appVersion + "." + instance.GetComponentVersion() : appVersion,
								connectivityType.ordinal(),
								useNewSettings, successProtocol,
								CallManager.overrideMccMnc,
								customAddress,
								fsmAssisted);
						library.setPlatinumOpcode(0);
					}

					applyAddresses();

					// The device counts as rooted if any of three checks hits: test-keys build
					// tags, RootChecker.isRooted, or a runnable su.
					boolean rooted = false;
					String buildTags = Build.TAGS;

					if (buildTags != null && buildTags.contains("test-keys")) {
						rooted = true;
					} else if (RootChecker.isRooted()) {
						rooted = true;
					} else if (RootChecker.canExecuteSu()) {
						rooted = true;
					}

					// Connects when the device is not rooted, when mnc is "0", or when forceAuth
					// is set; a rooted device with mnc "0" still connects.
					if (!rooted || mnc.equals("0") || CallManager.forceAuth) {
						library.connectAuthServer();
					}
				} catch (Exception ex) {
					Log.e("", ex.toString());
				}
			}
		});
		authThread.start();
	}

	/**
	 * An interrupt ends a thread still sleeping in its delay; the reference is cleared so the next
	 * scheduleAuth tracks only its own thread.
	 */
	public void cancelAuth() {
		try {
			if (authThread != null) {
				authThread.interrupt();
				authThread = null;
			}
		} catch (Exception ex) {
			Log.e("", ex.toString());
		}
	}
}
