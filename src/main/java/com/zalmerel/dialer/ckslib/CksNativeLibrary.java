/*
 * Binds the native Ckslibrary callbacks to the app: each native event is saved through
 * DialerSettings where relevant and then passed to whichever auth, status or balance listener is
 * registered. A single process-wide instance is created lazily and dropped on exit. Incoming RTP
 * audio is either queued straight into the shared rtpQueue or first passed through a five-packet
 * reorder window, depending on CallManager.rtpReorderEnabled, which the native side toggles. The
 * last reported connection state is kept in oldState so that repeated state updates can be
 * suppressed.
 */
package com.zalmerel.dialer.ckslib;

import android.os.Handler;
import android.util.Log;

import com.zalmerel.dialer.CallManager;
import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.audio.AudioPacket;
import com.component.Ckslibrary;
import com.component.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CksNativeLibrary extends Ckslibrary {

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance;
     * onExit resets it to null.
     */
    private static volatile CksNativeLibrary lib = null;

    /**
     * On first creation the saved auth-domain-resolved preference (default false) is pushed into
     * the native library before the instance is handed out, which needs CksTabService's context to
     * be available.
     */
    public static CksNativeLibrary getInstance() {
        if (lib == null) {
            synchronized(CksNativeLibrary.class) {
                if (lib == null) {
                    lib = new CksNativeLibrary();
                    if (lib.loaded) {
                         boolean resolved = PrefsHelper.getBoolean(CksTabService.getContext(), DialerSettings.authDomainResolvedKey, false);
                         lib.SetAuthDomainResolved(resolved);
                         return lib;
                    }
                 } else {
                    return lib;
                 }

            }
            return null;
        }
        return lib;
    }

    private StatusListener statusListener;
    private BalanceListener balanceListener;
    /**
     * Last state seen; starts as EAccessPoint and is compared against each new state in
     * UpdateDialerState.
     */
    private ConnectionState oldState = ConnectionState.EAccessPoint;
    private AuthResponseListener authlistener;

    private CksNativeLibrary() {}

    /**
     * Parallel lists making up the reorder window: indexList.get(i) is the RTP id of
     * packetList.get(i), kept in sequence order.
     */
    private List<Integer>  indexList  = new ArrayList<Integer>(BUFFER_SIZE);
    private List<AudioPacket> packetList = new ArrayList<AudioPacket>(BUFFER_SIZE);

    /**
     * Capacity 100, so put blocks the native callback thread while the queue is full.
     */
    public static final BlockingQueue<AudioPacket> rtpQueue = new ArrayBlockingQueue<AudioPacket>(100);
    private static final int BUFFER_SIZE = 5;
    private static final int RTP_THRESHOLD = 200;
    private static final int MAX_RTP_PACKET_ID = 65335;

    /**
     * Decides whether id comes after last, allowing for the 16-bit id wrapping around. Examples:
     * last 65400, id 5 gives true (wrapped); last 100, id 65500 gives false (a late packet from
     * before the wrap); last -1 accepts any id of 0 or more; equal ids give false.
     */
    private static boolean isSequential(int last, int id) {
        if (last > MAX_RTP_PACKET_ID && id < RTP_THRESHOLD) return true;
        if (last < id ) {
            if (last != -1 && last < RTP_THRESHOLD && id > MAX_RTP_PACKET_ID) return false;
            return true;
        }
        return false;
    }

    /**
     * Inserts the packet into the reorder window and returns the packets now releasable, in order.
     * DialerSettings.lastRtpId holds the id of the last released packet.
     */
    private List<AudioPacket> orderedPacket(AudioPacket packet, int id) {
        List<AudioPacket> packets = new ArrayList<AudioPacket>();
        // Packets that do not come after the last released id, such as late ones or duplicates,
        // are dropped here and never queued.
        if (isSequential(DialerSettings.lastRtpId, id)) {
            int index ;
            // Scans from the newest entry back to find the last one that id follows; if none does,
            // index ends at -1 and the packet goes to the front.
            for (index = indexList.size() - 1; index >= 0; index --) {
                if (isSequential(indexList.get(index), id))
                    break;
            }

            indexList.add(++index, id);
            packetList.add(index, packet);
        }

        // Releases from the head while no packet has been released yet, or the head is exactly one
        // past the last released id (mod 65536), or the window is full. Example: lastRtpId 10, 12
        // arrives and is held; then 11 arrives, is inserted before 12, and both 11 and 12 are
        // released in one call.
        while ( DialerSettings.lastRtpId == -1 || (indexList.size() > 0 && (DialerSettings.lastRtpId + 1) % 65536 == indexList.get(0).intValue())  || packetList.size() == BUFFER_SIZE) {
            int lastId = indexList.remove(0);
            packets.add(packetList.remove(0));
            DialerSettings.lastRtpId = lastId;
        }

        return packets;
    }

    @Override
    public void ReadyToAuthenticate() {
        if (authlistener != null) {
            authlistener.onReady();
        } else {
            CksLogger.printError(oldState, "CksNativeLibrary:ReadyToAuthenticate", "Failed");
        }
    }

    @Override
    public void usingNewAuthSettings
            (int ip4FilteredCount, byte[] ip4Filtered, int ip6FilteredCount, byte[] ip6Filtered, int udpFilteredCount, byte[] udpFiltered, int tcpFilteredCount, byte[]  tcpFiltered, boolean useHttp, int httpPort, byte[] httpAuth, String authDomain, String balanceUrl, String balanceLength, String zone, String region, String currency, long retryDetect, int detectPort, byte[] trustedCertificates, int detectAddLen, byte[] detectAddress, String emailAddress, String domainName, String tcpOrSSLString) {
        DialerSettings.saveVpnConfig(CksTabService.getContext(), ip4FilteredCount, ip4Filtered, ip6FilteredCount, ip6Filtered, udpFilteredCount, udpFiltered, tcpFilteredCount, tcpFiltered, useHttp, authDomain, balanceUrl, balanceLength, httpPort, httpAuth, zone, region, currency, retryDetect, detectPort, trustedCertificates, detectAddLen, detectAddress, emailAddress, domainName, tcpOrSSLString);
        if (authlistener != null) {
            authlistener.usingNewAuthSettings(detectAddLen, detectAddress);
        }
    }

    @Override
    public void receivedBalance(String balance) {
        if (statusListener != null && balance != null)
            statusListener.onState(ConnectionState.JBalanceReceived, balance);
        else
            CksLogger.printError(oldState, "CksNativeLibrary:receivedBalance", "Failed");
    }

    @Override
    public void receivedBalanceURL(String url) {
        if (balanceListener != null) {
            balanceListener.onBalanceUrlResponse(url);
        }
    }


    @Override
    public void RegistrationCompleted(byte[]dynaFilteredIPs, int dynaFilteredIPsLength, byte[] termAuthResponse, int termAuthResponseSize, byte[] ReportData, int ReportDataLength, boolean useHttp, int httpPort, boolean useHttps, String httpsHeader, boolean validateHttpsCert, String licenseTitle, String expiryDate) {

        // Set directly rather than through UpdateDialerState, so a later ERegistered state update
        // from the native side is treated as a repeat and suppressed.
        oldState = ConnectionState.ERegistered;
        try {
            // Saving comes first, so listeners reacting to the callbacks below read the new DNS
            // config; any exception is printed and the remaining notifications are skipped.
            DialerSettings.saveDnsConfig(CksTabService.getContext(), dynaFilteredIPs, dynaFilteredIPsLength, termAuthResponse, termAuthResponseSize, ReportData, ReportDataLength, useHttp, httpPort, useHttps, httpsHeader, validateHttpsCert);
            if (authlistener != null) {
                authlistener.RegistrationCompleted(termAuthResponse, termAuthResponseSize, licenseTitle, expiryDate);
            }
            if (statusListener != null)
                statusListener.onState(ConnectionState.ERegistered, "");
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receivedRtp(byte[] data, int length, int id) {

        try {
            AudioPacket packet = new AudioPacket(data);
            // With rtpReorderEnabled off, packets are queued in arrival order and id is ignored.
            // With it on, they pass through the reorder window first.
            if (!CallManager.rtpReorderEnabled) {
                rtpQueue.put(packet);
            } else {
                List<AudioPacket> packets = orderedPacket(packet, id);
                for (AudioPacket p : packets) {
                    rtpQueue.put(p);
                }
            }
        } catch (Exception e) {
            Log.e("receivedRtp exception", Log.getStackTraceString(e));
            // After a failure, such as an interrupted put, the queue and reorder window are reset
            // so the stream starts fresh.
            initRtpQueue();
        }

    }

    /**
     * Resetting lastRtpId to -1 lets the first packet of a new stream be released whatever its
     * id.
     */
    public void initRtpQueue () {
        rtpQueue.clear();
        indexList.clear();
        packetList.clear();
        DialerSettings.lastRtpId = -1;
    }

    @Override
    public void onExit() {
        super.onExit();
        // Clearing the singleton makes the next getInstance call build and set up a new library
        // instance.
        lib = null;
    }

    @Override
    public void UseCashedAuthSettings() {
        if (authlistener != null ) {
            authlistener.UseCachedAuthSettings();
        } else {
            CksLogger.printError(oldState, "CksNativeLibrary:UseCashedAuthSettings", "Failed");
        }
    }

    @Override
    public void UpdateDialerState(int stateCode, String message) {
        ConnectionState newState = ConnectionState.fromCode(stateCode);
        // Repeats of the current state are ignored, except EAuthTrying, which is always passed on
        // so that each retry is reported.
        if (newState == oldState && newState != ConnectionState.EAuthTrying) {
            return;
        } else {
            oldState = newState;
            if (statusListener != null) {
                if (message == null || message.equals("")) {
                    statusListener.onState(newState, "");
                } else {
                    // For ERegistered with a message, the text is stored on Main and Main is
                    // posted as a Runnable to the main thread after 2500 ms, besides the normal
                    // status callback.
                    if (newState == ConnectionState.ERegistered) {
                        Main m = Main.getInstance();
                        if (!message.equals("")) {
                            m.errorText = message;
                            new Handler(CksTabService.getContext().getMainLooper()).postDelayed(m, 2500);
                        }
                    }
                    statusListener.onState(newState, message);
                }
            }
        }
    }

    @Override
    public void UpdateInfo(String detailsString, int length) {
        Log.d("UpdateInfo", "UpdateInfo: " + detailsString + "\nLength: " + length);
    }

    @Override
    public void UpdateDialerInformation(String dialerName, String dialerPackageName, String phoneNumber, long expiryDate) {
        DialerSettings.saveDialerInfo(CksTabService.getContext(), dialerName, dialerPackageName, phoneNumber, expiryDate);
        if (authlistener != null) {
            authlistener.UpdateDialerInformation();
        }
    }

    @Override
    public void IncommingCallFrom(String phoneNumber) {
    }

    @Override
    public void AuthenticationVoid() {
        if (authlistener != null) {
            // The state is reported before the listener is told, so status observers see
            // EReconnecting first; this is suppressed if the state is already EReconnecting.
            UpdateDialerState(ConnectionState.EReconnecting.code, "Not Found");
            authlistener.authenticationVoid();
        }
    }

    @Override
    public void BufferAndSerializeRtp(boolean set) {
        // Read by receivedRtp for each incoming packet, so the change takes effect from the next
        // packet onward.
        CallManager.rtpReorderEnabled = set;
    }

    @Override
    public void StoreServerAddress(byte[] data, final int length) {
        if (authlistener != null) {
            authlistener.StoreServerAddress(data, length);
        }
    }

    @Override
    public void StoreReportAddress(byte[] data, final int length) {
        DialerSettings.saveReportIps(CksTabService.getContext(), data, length);
        if (authlistener != null) {
            authlistener.StoreReportAddress(data, length);
        }
    }

    @Override
    public void ReAuthenticate() {
        if (authlistener != null) {
            authlistener.reAuthenticate();
        } else {
            CksLogger.printError(oldState, "CksNativeLibrary:ReAuthenticate", "Failed");
        }
    }

    @Override
    public void ReRegister(int iNumberOfServers, byte[] aBootstrapAddresses, int aBootstrapAddressesSize,
            byte[] aBootstrapPorts, int aBootstrapPortsSize, byte[] aBootstrapTlsPorts,
            int aBootstrapTlsPortsSize, byte[] aDnsFilterIps) {
        // The new server lists are saved before the listener is asked to re-register, so that it
        // works with the updated addresses.
        DialerSettings.saveVpnIpLists(CksTabService.getContext(), iNumberOfServers, aBootstrapAddresses, aBootstrapPorts, aBootstrapTlsPorts, aDnsFilterIps);
        if (authlistener != null) {
            authlistener.ReRegister();
        }
    }

    @Override
    public void AuthenticationTimeout() {
        if (authlistener != null) {
            UpdateDialerState(ConnectionState.EReconnecting.code, "Search Timeout");
            authlistener.authenticationTimeOut();
        } else {
            CksLogger.printError(oldState, "CksNativeLibrary:AuthenticationTimeOut", "Failed");
        }
    }

    @Override
    public void balanceURLRequestTimeout() {
        if (balanceListener != null) {
            balanceListener.onBalanceURLRequestTimeout();
        }
    }

    public ConnectionState getState() {
        return oldState;
    }

    /**
     * Each add method keeps a single listener and replaces any earlier one rather than adding to a
     * list.
     */
    public void addStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void addBalanceListener(BalanceListener listener) {
        balanceListener = listener;
    }

    public void addAuthResponseListener(AuthResponseListener authlistener) {
        this.authlistener = authlistener;
    }

}
