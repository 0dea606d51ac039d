package org.solrolor.ultrasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.solrolor.ultrasound.host.QtNativeWifiUtil;

import java.util.ArrayList;
import java.util.List;

/** Jobs 14 and 15: Wi-Fi scan, and Wi-Fi connect to the probe, as MyActivity sets them up. */
@RunWith(RobolectricTestRunner.class)
public class WifiUtilTest {
    private MyActivity activity;

    @Before
    public void startMain() {
        PassingDevice.resetApp();
        QtNativeWifiUtil.lastScanUserData = null;
        QtNativeWifiUtil.lastConnectResult = null;
        activity = Robolectric.setupActivity(MyActivity.class);
    }

    private void scanResultsArrive() {
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanReportsUserDataAndListsValidSsidsOnce() {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : new String[] {"Probe-A", "", "Probe-B", "Probe-A"}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(WifiUtil.mWifiManager).setScanResults(results);

        assertTrue(WifiUtil.StartScan(42));
        scanResultsArrive();
        assertEquals(Long.valueOf(42), QtNativeWifiUtil.lastScanUserData);
        assertArrayEquals(new String[] {"Probe-A", "Probe-B"}, WifiUtil.GetApsName());

        QtNativeWifiUtil.lastScanUserData = null;
        WifiUtil.StopScan();
        scanResultsArrive();
        assertNull(QtNativeWifiUtil.lastScanUserData);
    }

    @Test
    public void connectBindsReportsAndDisconnectReleases() {
        assertTrue(WifiUtil.connectTo("Probe-A", "12345678"));
        ShadowConnectivityManager connectivity = shadowOf(WifiUtil.mConnManager);
        assertTrue(connectivity.getNetworkCallbacks().contains(WifiUtil.mNetworkCallback));

        Network probe = ShadowNetwork.newInstance(7);
        WifiUtil.mNetworkCallback.onAvailable(probe);
        assertEquals(probe, WifiUtil.mConnManager.getBoundNetworkForProcess());
        assertEquals(Integer.valueOf(1), QtNativeWifiUtil.lastConnectResult);

        WifiUtil.mNetworkCallback.onLost(probe);
        assertNull(WifiUtil.mConnManager.getBoundNetworkForProcess());
        assertEquals(Integer.valueOf(0), QtNativeWifiUtil.lastConnectResult);

        WifiUtil.mNetworkCallback.onAvailable(probe);
        WifiUtil.disconnect();
        assertFalse(connectivity.getNetworkCallbacks().iterator().hasNext());
        assertNull(WifiUtil.mNetworkCallback);
        assertNull(WifiUtil.mConnManager.getBoundNetworkForProcess());
    }
}
