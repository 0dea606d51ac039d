// Stand-in for the Wi-Fi Direct radio where Robolectric models none, as a Robolectric shadow
// (listed in robolectric.properties); Robolectric's own modelling of the other calls stays.
// Listeners are answered on the main looper, as the channel's looper would answer them.
package org.solrolor.ultrasound.host;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class WifiP2pRadio extends ShadowWifiP2pManager {
    /** The peers that the radio sees; a run or a test sets them. */
    public static final List<WifiP2pDevice> peers = new ArrayList<>();

    private static void answer(WifiP2pManager.ActionListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList deviceList = new WifiP2pDeviceList(new ArrayList<>(peers));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(deviceList));
    }
}
