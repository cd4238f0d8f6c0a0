/*
 * Stand-in for the VoIP engine (com.component.Ckslibrary, a native library in the real product)
 * and, behind it, the operator's auth, switch and balance servers. Written from this project's
 * callers only: it keeps what the app hands it and answers on a worker thread of its own through
 * the callbacks CksNativeLibrary overrides, as the native engine would. No network is used.
 *
 * The operator's values are read from Java system properties when connecting, empty when unset:
 * component.dialerName, component.dialerIvr, component.dialerFooter and component.balanceUrl (the
 * balance URL template, with <pin> where the app puts the username).
 * An incoming call has no method of its own: the network's side is played by calling
 * UpdateDialerState(ConnectionState.ECallReceiving.code, number) on the instance.
 */
package com.component;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Ckslibrary {

    protected boolean loaded = true;

    private ExecutorService worker;

    private String username = "";
    private String password = "";
    private String mcc = "";
    private String mnc = "";
    private int successProtocol;
    private int platinumOpcode;
    private boolean authDomainResolved;

    private int authCount;
    private byte[] authAddresses = new byte[0];
    private int dnsCount;
    private byte[] dnsAddresses = new byte[0];
    private int vpnCount;
    private byte[] vpnAddresses = new byte[0];

    private volatile String balanceUrl = "";
    private volatile boolean ready;
    private volatile boolean hold;
    private volatile boolean mute;
    private int rtpId;

    public Ckslibrary() {
    }

    /* Runs a task on the worker, which is started on first use and stopped by onExit. */
    private synchronized void post(Runnable task) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "component-engine");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        worker.execute(task);
    }

    /* Address blobs hold 4 bytes per address; the first one, dotted. */
    private static String firstAddress(byte[] blob, boolean littleEndian) {
        if (blob == null || blob.length < 4) {
            return "";
        }
        if (littleEndian) {
            return (blob[3] & 0xFF) + "." + (blob[2] & 0xFF) + "." + (blob[1] & 0xFF) + "." + (blob[0] & 0xFF);
        }
        return (blob[0] & 0xFF) + "." + (blob[1] & 0xFF) + "." + (blob[2] & 0xFF) + "." + (blob[3] & 0xFF);
    }

    /* Set by the app */

    public void setCredentials(String clientId, String clientType, String osVersion, String model,
            String deviceId, String mcc, String mnc, int opcode, String username, String password,
            String phoneNo, int cacheOpcode, long cacheAuthTime, int versionMajor, int versionMinor,
            String appVersion, int connectivity, boolean useNewSettings, int successProtocol,
            boolean overrideMccMnc, boolean customAddress, boolean fsmAssisted) {
        // Kept as far as the stand-in uses them: the account, the MCC/MNC it reports back and the
        // protocol it confirms.
        this.username = username;
        this.password = password;
        this.mcc = mcc;
        this.mnc = mnc;
        this.successProtocol = successProtocol;
    }

    /* Auth addresses are big-endian, DNS addresses little-endian, 4 bytes each. */
    public void SetAddresses(int authCount, byte[] authAddresses, int dnsCount, byte[] dnsAddresses) {
        this.authCount = authCount;
        this.authAddresses = authAddresses;
        this.dnsCount = dnsCount;
        this.dnsAddresses = dnsAddresses;
    }

    public void setCachedAttributes(int prefixIpCount, byte[] prefixIpList, int udpPortCount,
            byte[] udpPortList, int tcpPortCount, byte[] tcpPortList, int tlsPortCount,
            byte[] tlsPortList, boolean httpdSupported, int httpdPortCount, byte[] httpdPortList,
            String frontDomain, String subDomain, String appDomain) {
        // The VPN addresses are kept for GetVpnAddress; the stand-in has no switch to reach through
        // the ports and domains.
        this.vpnCount = prefixIpCount;
        this.vpnAddresses = prefixIpList;
    }

    public void setPlatinumOpcode(int opcode) {
        this.platinumOpcode = opcode;
    }

    public void SetAuthDomainResolved(boolean resolved) {
        this.authDomainResolved = resolved;
    }

    /* Requests */

    public void connectAuthServer() {
        final String dialerName = System.getProperty("component.dialerName", "");
        final String dialerIvr = System.getProperty("component.dialerIvr", "");
        final String dialerFooter = System.getProperty("component.dialerFooter", "");
        balanceUrl = System.getProperty("component.balanceUrl", "");
        final String url = balanceUrl;
        final boolean account = username != null && username.length() > 0
                && password != null && password.length() > 0;
        final byte[] auth = authAddresses;
        final int authSize = authCount;
        final byte[] dns = dnsAddresses;
        final int dnsSize = dnsCount;

        post(new Runnable() {
            @Override
            public void run() {
                if (!account) {
                    UpdateDialerState(ConnectionState.EAuthenticationError.code, "Authentication failed");
                    return;
                }
                UpdateDialerState(ConnectionState.ERegistering.code, "");
                StoreServerAddress(auth, authSize);
                ready = true;
                RegistrationCompleted(dns, dnsSize, auth, authSize, new byte[0], 0,
                        false, successProtocol, false, "", false, mcc, mnc);
                UpdateDialerInformation(dialerName, dialerIvr, dialerFooter, System.currentTimeMillis());
                receivedBalanceURL(url);
            }
        });
    }

    public boolean IsReady() {
        return ready;
    }

    public void ConnectionLost() {
        ready = false;
    }

    /* The far end answers at once. */
    public void CallToNumber(final String number) {
        post(new Runnable() {
            @Override
            public void run() {
                UpdateDialerState(ConnectionState.ECalling.code, number);
                UpdateDialerState(ConnectionState.ERinging.code, number);
                UpdateDialerState(ConnectionState.ECallEstablished.code, number);
            }
        });
    }

    public void AcceptCall() {
        post(new Runnable() {
            @Override
            public void run() {
                UpdateDialerState(ConnectionState.ECallEstablished.code, "");
            }
        });
    }

    public void CancelCall() {
        post(new Runnable() {
            @Override
            public void run() {
                UpdateDialerState(ConnectionState.ERegistered.code, "");
            }
        });
    }

    public void SetHold(boolean hold) {
        this.hold = hold;
    }

    public void SetMute(boolean mute) {
        this.mute = mute;
    }

    /* The far end echoes each frame back with a rising 16-bit sequence id. */
    public void SendRtp(byte[] frame) {
        final byte[] echo = Arrays.copyOf(frame, frame.length);
        post(new Runnable() {
            @Override
            public void run() {
                int id = rtpId;
                rtpId = (rtpId + 1) & 0xFFFF;
                receivedRtp(echo, echo.length, id);
            }
        });
    }

    /* Silent frames are not sent on, so nothing comes back. */
    public void SilentPacket(byte[] frame) {
    }

    public void RequestBalanceUrl() {
        final String url = balanceUrl;
        post(new Runnable() {
            @Override
            public void run() {
                receivedBalanceURL(url);
            }
        });
    }

    public String GetComponentVersion() {
        return "1.0";
    }

    public String GetAuthProtocolVersion() {
        return "1";
    }

    public String GetVpnProtocolVersion() {
        return "1";
    }

    public String GetAuthAddress() {
        return firstAddress(authAddresses, false);
    }

    public String GetVpnAddress() {
        return firstAddress(vpnAddresses, false);
    }

    public String GetDnsAddress() {
        return firstAddress(dnsAddresses, true);
    }

    /* The stand-in has no cipher: the text comes back as given. */
    public String EncryptDecryptAndReturnValue(String text, String key) {
        return text;
    }

    public void onExit() {
        ready = false;
        synchronized (this) {
            if (worker != null) {
                worker.shutdownNow();
                worker = null;
            }
        }
    }

    /* Callbacks, overridden by CksNativeLibrary */

    public void ReadyToAuthenticate() {
    }

    public void usingNewAuthSettings(int ip4FilteredCount, byte[] ip4Filtered, int ip6FilteredCount,
            byte[] ip6Filtered, int udpFilteredCount, byte[] udpFiltered, int tcpFilteredCount,
            byte[] tcpFiltered, boolean useHttp, int httpPort, byte[] httpAuth, String authDomain,
            String balanceUrl, String balanceLength, String zone, String region, String currency,
            long retryDetect, int detectPort, byte[] trustedCertificates, int detectAddLen,
            byte[] detectAddress, String emailAddress, String domainName, String tcpOrSSLString) {
    }

    public void receivedBalance(String balance) {
    }

    public void receivedBalanceURL(String url) {
    }

    public void RegistrationCompleted(byte[] dynaFilteredIPs, int dynaFilteredIPsLength,
            byte[] termAuthResponse, int termAuthResponseSize, byte[] ReportData,
            int ReportDataLength, boolean useHttp, int httpPort, boolean useHttps,
            String httpsHeader, boolean validateHttpsCert, String licenseTitle, String expiryDate) {
    }

    public void receivedRtp(byte[] data, int length, int id) {
    }

    public void UseCashedAuthSettings() {
    }

    public void UpdateDialerState(int stateCode, String message) {
    }

    public void UpdateInfo(String detailsString, int length) {
    }

    public void UpdateDialerInformation(String dialerName, String dialerIvr, String dialerFooter,
            long authTime) {
    }

    public void IncommingCallFrom(String phoneNumber) {
    }

    public void AuthenticationVoid() {
    }

    public void BufferAndSerializeRtp(boolean set) {
    }

    public void StoreServerAddress(byte[] data, int length) {
    }

    public void StoreReportAddress(byte[] data, int length) {
    }

    public void ReAuthenticate() {
    }

    public void ReRegister(int iNumberOfServers, byte[] aBootstrapAddresses,
            int aBootstrapAddressesSize, byte[] aBootstrapPorts, int aBootstrapPortsSize,
            byte[] aBootstrapTlsPorts, int aBootstrapTlsPortsSize, byte[] aDnsFilterIps) {
    }

    public void AuthenticationTimeout() {
    }

    public void balanceURLRequestTimeout() {
    }
}
