/*
 * Exposes Android Wi-Fi scanning and connection to native code, reporting results back through
 * native methods. InitWifi fetches the Wi-Fi and connectivity services into static fields that
 * every other method shares, and UninitWifi releases them. connectTo requests a WPA2 network
 * through a fresh NetworkCallback. That callback binds the whole process to the network once it is
 * available, or unbinds it, and then reports through ConnectFinished. bindNetwork later toggles
 * the process between that Wi-Fi network and the default network.
 */
package org.solrolor.ultrasound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiUtil {
    public static WifiManager mWifiManager;
    public static ConnectivityManager mConnManager;
    /**
     * Counts InitWifi calls. The managers are released only when UninitWifi brings it back to
     * zero, so after two InitWifi calls and one UninitWifi they stay set.
     */
    public static int m_nRef=0;

    public static ConnectivityManager.NetworkCallback mNetworkCallback = null;

    /**
     * Set by StartScan and reset to 0 by StopScan.
     */
    public static long m_nUserData = 0;
    /**
     * Network remembered by bindNetwork(false), so that bindNetwork(true) can bind to it again.
     */
    public static Network mProbeNet;

    public native static void ScanFinished(long p_nUserData);

    public native static void ConnectFinished(int nResult);

    /**
     * Decides which scanned SSIDs GetApsName returns.
     */
    public native static boolean IsValidSSID(String p_strName);

    public static boolean InitWifi(Context p_cxApp) {
        boolean bSuccess = false;

        Context context = p_cxApp.getApplicationContext();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (mWifiManager == null || mConnManager == null)
            bSuccess = false;
        else
            bSuccess = true;
        // Incremented even when a service is missing, so each InitWifi call still needs a matching
        // UninitWifi.
        m_nRef++;
        return (bSuccess);
    }

    public static void UninitWifi() {
        if (--m_nRef == 0) {
            // Runs before the managers are nulled, because ClearCallback needs mConnManager to
            // unregister.
            ClearCallback();
            mWifiManager = null;
            mConnManager = null;
        }
    }

    public static void ClearCallback()
    {
        if (mNetworkCallback != null) {
            if (mConnManager!=null)
                mConnManager.unregisterNetworkCallback(mNetworkCallback);
            // Dropped even when no manager is left to unregister from, so NewCallback will build a
            // new one.
            mNetworkCallback = null;
        }
    }

    public static void NewCallback()
    {
        if (mNetworkCallback == null)
        {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    boolean bOk;
                    String str = network.toString();
                    Log.i("NetworkCallback", "onAvailable "+str);
                    if (mConnManager != null) {
                        // Binding makes every socket of the process use this network. The request
                        // drops the internet capability, so the network would not otherwise become
                        // the default.
                        bOk = mConnManager.bindProcessToNetwork(network);
                        if (bOk==false)
                            Log.i("NetworkCallback","bindProcessToNetwork failed " + str );
                        ConnectFinished(bOk?1:0);
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    boolean bOk;
                    Log.i("NetworkCallback","onUnavailable" );
                    if (mConnManager != null) {
                        // Unbinding sends traffic back to the default network before failure (0)
                        // is reported.
                        bOk = mConnManager.bindProcessToNetwork(null);
                        if (bOk==false)
                            Log.i("NetworkCallback","bindProcessToNetwork onUnavailable failed " );
                        ConnectFinished(0);
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    String str = network.toString();
                    boolean bOk;
                    Log.i("NetworkCallback", "onLost "+str);
                    if (mConnManager != null) {
                        bOk = mConnManager.bindProcessToNetwork(null);
                        if (bOk==false)
                            Log.i("NetworkCallback","bindProcessToNetwork onLost failed " );
                        ConnectFinished(0);
                    }
                }
            };
        }

    }

    public static boolean StartScan(long p_nUserData) {
        m_nUserData = p_nUserData;
        // The result only tells whether the scan request was accepted.
        return (mWifiManager.startScan());
    }

    public static void StopScan() {
        m_nUserData = 0;
    }

    public static String[] GetApsName() {
        List<String> listName = new ArrayList<>();
        HashSet<String> theSet;

        if (mWifiManager != null) {
            theSet = new HashSet<>();
            List<ScanResult> theResults = mWifiManager.getScanResults();
            for (ScanResult result : theResults) {
                // HashSet.add returns false for a repeated SSID, so two access points named alike
                // give one entry, kept in scan order.
                if (IsValidSSID(result.SSID) && theSet.add(result.SSID))
                    listName.add(result.SSID);
            }
        }
        // Returns an empty array when there is no manager or no scan results.
        return (listName.toArray(new String[0]));
    }

    public static void disconnect() {
        ClearCallback();
        if (mConnManager != null)
            mConnManager.bindProcessToNetwork(null);
    }

    public static boolean connectTo(String ssid, String password) {
        // Without a WifiManager the Wi-Fi state is unknown, so a connection is still attempted
        boolean bOk = (mWifiManager == null) || mWifiManager.isWifiEnabled();
        if (bOk) {
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build();

            // Removes the old callback and binding first, so the previous network cannot report
            // into ConnectFinished for this request.
            ClearCallback();
            mConnManager.bindProcessToNetwork(null);
            NewCallback();
            // The outcome arrives later through onAvailable or onUnavailable.
            mConnManager.requestNetwork(request, mNetworkCallback);
        }
        return (bOk);
    }

    /**
     * Asking for Wi-Fi rebinds to mProbeNet, and otherwise keeps the current binding. Asking for
     * the default network remembers the current binding, if any, and removes it.
     */
    public static void bindNetwork(boolean p_bWifi) {
        if (mConnManager != null) {
            // Example: the process is bound to network W. bindNetwork(false) stores W and unbinds.
            // bindNetwork(true) then sees null rather than W, binds W again and returns.
            Network net = mConnManager.getBoundNetworkForProcess();
            // Rebind to the remembered network; for the default network remember the bound one and
            // unbind
            if (p_bWifi && (mProbeNet != null) && (net != mProbeNet)
                    && mConnManager.bindProcessToNetwork(mProbeNet))
                return;
            if (!p_bWifi && net != null) {
                mProbeNet = net;
                mConnManager.bindProcessToNetwork(null);
            }
        }
    }

    public static boolean isP2pSupported(){
        // Returns false before InitWifi or after release.
        return (mWifiManager!=null && mWifiManager.isP2pSupported());
    }

}
