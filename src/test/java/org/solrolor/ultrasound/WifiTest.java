/*
 * Robolectric tests that drive the Wi-Fi scan, Wi-Fi connect and Wi-Fi Direct helpers through
 * broadcasts and direct callback calls, then check what reached the native side through
 * QtNativeWifiUtil's static fields or WDUtil's log. The WifiP2pRadio shadow supplies the peers and
 * answers listeners on the main looper, so most tests must idle that looper or wait before
 * asserting. Static shadow state outlives a single test, so it is cleared before each one and
 * WDUtil's check timer is stopped after each one.
 */
package org.solrolor.ultrasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.solrolor.ultrasound.host.QtNativeWifiUtil;
import org.solrolor.ultrasound.host.WifiP2pRadio;

import java.util.ArrayList;
import java.util.List;

/** Wi-Fi scan, Wi-Fi connect and Wi-Fi Direct connect, as MyActivity sets them up. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private MyActivity activity;

    /**
     * The null resets matter because later assertions and waits treat a non-null value as
     * "reported in this test"; a value left from an earlier test would pass them falsely. The
     * permission is granted before setupActivity so the activity starts with it.
     */
    @Before
    public void startMain() {
        PassingDevice.resetApp();
        QtNativeWifiUtil.lastScanUserData = null;
        QtNativeWifiUtil.lastConnectResult = null;
        WifiP2pRadio.peers.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        activity = Robolectric.setupActivity(MyActivity.class);
    }

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void stopTimers() {
        WDUtil.stopCheckTimer();
    }

    /**
     * Matches the whole message exactly, under the WDUtil tag only.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("WDUtil").stream().anyMatch(log -> log.msg.equals(message));
    }

    /**
     * connectTo returns -1 at once. The peers broadcast makes WifiP2pRadio post Probe-1 to the
     * peer listener, and the name match leads to the "connectTo success" log. The result stays
     * null until a connection broadcast reports a formed group, which then gives 1.
     */
    @Test
    public void discoversSeenPeerAndReportsFormedGroup() throws Exception {
        WifiP2pDevice probe = new WifiP2pDevice();
        probe.deviceName = "Probe-1";
        probe.deviceAddress = "02:00:00:00:00:01";
        WifiP2pRadio.peers.add(probe);

        assertEquals(-1, WDUtil.connectTo("Probe-1"));
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        PassingDevice.waitFor(() -> logged("connectTo success"), 5000);
        assertNull(QtNativeWifiUtil.lastConnectResult);

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        // The receiver and its posted work run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), QtNativeWifiUtil.lastConnectResult);
    }

    /**
     * No peer named "Nobody" is ever listed. The 25000 bound, against 5000 in the test above,
     * leaves room for the search to give up and report 0.
     */
    @Test
    public void unknownNameReportsZeroWhenSearchTimesOut() throws Exception {
        assertEquals(-1, WDUtil.connectTo("Nobody"));
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        PassingDevice.waitFor(() -> QtNativeWifiUtil.lastConnectResult != null, 25000);
        assertEquals(Integer.valueOf(0), QtNativeWifiUtil.lastConnectResult);
    }

    @Test
    public void discoverWithoutPermissionAsksForIt() {
        // Denied after setup, so startDiscover meets a missing permission, returns false and
        // requests it with code 100.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        assertFalse(WDUtil.startDiscover());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, request.requestedPermissions[0]);
        // Idling first lets any posted discovery answer arrive, so the absent log shows discovery
        // never began.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("Discovery success"));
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

        // Clearing first means a null after the next broadcast proves StopScan stopped the report,
        // not that the old 42 remained.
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
        WifiUtil.bindNetwork(true);
        assertEquals(probe, WifiUtil.mConnManager.getBoundNetworkForProcess());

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
