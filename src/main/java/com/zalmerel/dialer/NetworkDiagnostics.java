/*
 * Runs network probes and builds a diagnostics report. checkConnectivity and resolveAuthAddresses
 * each run two Callables on a two-thread pool, wait up to ten seconds, and then read the results
 * those tasks left in their own fields. checkConnectivity ranks reachability from
 * ConnectivityProbe results, and resolveAuthAddresses collects the "data" field of each "Answer"
 * entry from two JSON responses fetched by UrlFetcher. DiagnosticsTask gathers addresses from
 * CksNativeLibrary, AuthManager fields and the stored host list into text, with a progress dialog
 * shown before the work and an alert showing the text afterwards.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.zalmerel.dialer.DialerSettings.ConnectivityState;
import com.zalmerel.dialer.auth.AuthManager;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;
import com.zalmerel.dialer.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkDiagnostics {

    private static String cachedIp = "0", cachedCountryCode = "0";

    public static ConnectivityState checkConnectivity() {
        try {
            ConnectivityProbe facebook = new ConnectivityProbe("https://www.facebook.com");
            ConnectivityProbe google = new ConnectivityProbe("https://www.google.com");

            ExecutorService executor = Executors.newFixedThreadPool(2);
            executor.submit(facebook);
            executor.submit(google);
            // shutdown followed by awaitTermination waits up to 10 s for both probes. A probe
            // still running when the wait ends reads as unreachable, because reachable starts
            // false.
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);

            // Google reachable gives Full whatever Facebook did. Facebook alone gives Selected.
            // Neither, or any exception, gives Limited.
            if (google.isReachable()) {
                return ConnectivityState.Connectivity_Full;
            }

            if (facebook.isReachable()) {
                return ConnectivityState.Connectivity_Selected;
            }
            return ConnectivityState.Connectivity_Limited;

        } catch (Exception e) {
            Log.d("Connectivity-check", e.toString());
        }

        return ConnectivityState.Connectivity_Limited;
    }

    /**
     * A raw AsyncTask: doInBackground returns the report String, and onPostExecute casts it back.
     */
    public final static class DiagnosticsTask extends AsyncTask {

        private ProgressDialog progressDialog;
        private Context context;

        public DiagnosticsTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            StringBuilder stringBuilder = new StringBuilder();
            CksNativeLibrary library = CksNativeLibrary.getInstance();

            String authAddr = "";
            String vpnAddr = "";
            String dnsAddr = "";

            if (library != null) {
                // While AuthManager.settingsPending is set, fixed text replaces the auth address
                // from the library; without a library, all three addresses stay empty.
                authAddr = AuthManager.settingsPending ? "https" : library
                        .GetAuthAddress();

                vpnAddr = library.GetVpnAddress();
                dnsAddr = library.GetDnsAddress();

            }

            stringBuilder.append("Auth Ip : ").append(authAddr).append("")
                    .append(vpnAddr).append("").append(dnsAddr).append("")
                    .append(AuthManager.mcc).append("")
                    .append(AuthManager.mnc);

            stringBuilder.append("\nProfile ID: ")
                    .append(DialerSettings.serverAddress).append("\n");

            String ips = PrefsHelper.getString(context,
                    DialerSettings.vpnIpListKey, "");
            // The preference holds Base64 bytes that DeviceInfo.bytesToHostList turns back into
            // host strings.
            List<String> hostList = DeviceInfo.bytesToHostList(Base64.decode(
                    ips, Base64.DEFAULT));

            if (hostList.size() > 0) {
                stringBuilder.append("");

                for (int i = 0; i < hostList.size(); i++) {
                    // Hosts are numbered from 1, one per line, e.g. "1. " followed by the first
                    // host.
                    stringBuilder.append((i + 1)).append(". ")
                            .append(hostList.get(i)).append("\n");
                }
            }

            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(Object result) {
            String ipString = (String) result;
            // The dialog is dismissed and dropped before the result is shown, so a later
            // onPreExecute builds a new one.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            new AlertDialog.Builder(context).setMessage(ipString)
                    .setPositiveButton("", null).setCancelable(true).create()
                    .show();
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);
            }

            progressDialog.show();
        }

    }

    public static List<String> resolveAuthAddresses() {

        List<String> ips = new ArrayList<>();

        try {
            // Two stored names are decoded; the first becomes the name query for the Google JSON
            // resolver, and the second is used as a complete URL.
            String hostname = DeviceInfo.xorDecrypt("", ResolverHosts.encodedNames[0]);
            String host = DeviceInfo.xorDecrypt("", ResolverHosts.encodedNames[1]);
            String googleDNS = "https://dns.google.com/resolve?name=" + hostname;
            String cloudflareDNS = "" + host;

            UrlFetcher google = new UrlFetcher(googleDNS);
            UrlFetcher cloudflare = new UrlFetcher(cloudflareDNS);

            ExecutorService executor = Executors.newFixedThreadPool(2);
            executor.submit(google);
            executor.submit(cloudflare);
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);

            String result = google.getBody();

            if (result != null && !result.isEmpty()) {
                JSONObject resObj = new JSONObject(result);
                // A Google response without "Answer" adds nothing. The second response must have
                // "Answer", or the JSONException ends the method with only the addresses already
                // collected.
                JSONArray answers = resObj.has("Answer") ? resObj.getJSONArray("Answer") : new JSONArray();

                for (int i = 0; i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    String ip = answer.getString("data");
                    ips.add(ip);
                }
            }

            result = cloudflare.getBody();
            if (result != null && !result.isEmpty()) {
                JSONObject resObj = new JSONObject(result);
                JSONArray answers = resObj.getJSONArray("Answer");

                for (int i = 0; i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    String ip = answer.getString("data");
                    ips.add(ip);
                }
            }
        } catch (Exception ex) {
            Log.e("CountryCodeFromIP", ex.toString());
        }

        return ips;
    }

    public final static class UrlFetcher implements Callable<Object> {
        private String url;
        private boolean success = false;
        private String body = "";

        public UrlFetcher(String url) {
            this.url = url;
        }

        public synchronized String getBody() {
            return body;
        }

        @Override
        public final Object call() {
            try {
                // Each fetch has a 5 s connect and a 5 s read timeout. A fetch not done within the
                // caller's 10 s wait leaves body empty or partial.
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                InputStream is = connection.getInputStream();

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"))) {
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Lines are appended with no separator, so the line breaks of the response
                        // are dropped.
                        this.body += line;
                    }
                }

                this.success = true;
            } catch (Exception e) {
                this.success = false;
            }
            return null;
        }
    }

    public final static class ConnectivityProbe implements Callable<Object> {
        private String url;
        private boolean reachable = false;

        public ConnectivityProbe(String url) {
            this.url = url;
        }

        public synchronized boolean isReachable() {
            return reachable;
        }

        @Override
        public final Object call() {
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                // Only the connection is opened; no response is read, so any host that accepts the
                // connection counts as reachable. The 10 s connect timeout matches the pool wait
                // in checkConnectivity.
                connection.connect();
                this.reachable = true;
            } catch (Exception e) {
                this.reachable = false;
            }

            return null;
        }
    }
}
