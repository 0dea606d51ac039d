/*
 * Finds a Wi-Fi Direct peer by device name, connects to it and reports each attempt's outcome to
 * WifiUtil.ConnectFinished as 0, 1 or 2. The constructor stores the activity and this instance in
 * static fields and opens a P2P channel. registerReceiver must then be called so broadcasts can
 * update P2P, discovery and device state and fetch the peer list. connectTo connects at once to a
 * known peer; otherwise it records the name, starts discovery and arms a 20-second timer, and
 * onPeersAvailable schedules the connect one second after a match. One static timer guards each
 * stage, and notifyConnection ends every attempt.
 */
package org.solrolor.ultrasound;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WDUtil implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener
{
    private static final String TAG = "WDUtil";
    /**
     * Set only by the state-changed broadcast and read through isP2PEnabled; it stays false until
     * the first such broadcast arrives.
     */
    private boolean m_bWDEnabled;
    /**
     * Holds the peers from the latest peer-list callback. It is static so the static findPeer and
     * connectTo can see what the instance listener stored. It is cleared on every callback and in
     * startDiscover.
     */
    private static List<WifiP2pDevice> m_lstPeers = new ArrayList<WifiP2pDevice>();
    private static WifiP2pManager m_manager;
    private static WifiP2pManager.Channel m_channel;
    private static WifiP2pConfig m_config;

    private BroadcastReceiver m_wdReceiver;
    private static Activity m_activity;

    private static WDUtil m_wdUtil;
    private WifiP2pInfo m_infoP2p;
    /**
     * At most one task is pending: each scheduling method calls stopCheckTimer first, and the
     * receiver treats a non-null m_checkTimer as an attempt in progress.
     */
    private static TimerTask m_checkTask = null;
    private static Timer m_checkTimer = null;

    /**
     * Last discovery state taken from the broadcast; 10000 is stored when the extra is missing.
     */
    public static int m_nDiscoverState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;
    public static int m_nConnectState = WifiP2pDevice.AVAILABLE;
    /**
     * Name still being searched for. It is set when connectTo cannot find the peer and cleared by
     * a match in onPeersAvailable or by notifyConnection.
     */
    public static String m_sFindingDev = null;
    /**
     * Peer chosen for the current attempt; the delayed task in delayForConnect connects to it.
     */
    public static WifiP2pDevice m_devFound = null;

    public WDUtil(Activity activity)
    {
        m_activity = activity;
        m_wdUtil = this;
        m_bWDEnabled = false;

        m_manager = (WifiP2pManager) m_activity.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is bound to the main looper, so manager callbacks and the listeners below
        // run on the main thread.
        m_channel = m_manager.initialize(m_activity, m_activity.getMainLooper(), null);

        m_wdReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Log.d(TAG, "wifi direct BroadcastReceiver " + action);

                WifiP2pInfo p2pInfo;
                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
                {
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

                    // Any state other than enabled, including the -1 fallback, opens the wireless
                    // settings screen.
                    m_bWDEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
                    if (!m_bWDEnabled)
                    {
                        Intent wdSetting = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        wdSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        m_activity.startActivity(wdSetting);
                    }
                    Log.d(TAG, "P2P state changed: " + state);
                }
                else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
                {
                    // The peer list is fetched asynchronously and delivered to onPeersAvailable on
                    // this instance.
                    if (m_manager != null)
                        m_manager.requestPeers(m_channel, WDUtil.this);
                }
                else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
                {
                    p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    Log.d(TAG, "P2P groupFormed: " + p2pInfo.groupFormed);
                    if (p2pInfo.groupOwnerAddress != null)
                        Log.d(TAG, "P2P ower address: " + p2pInfo.groupOwnerAddress);
                    // A formed group counts as success (result 1) only while a timer is armed,
                    // that is, during an attempt. Group changes at other times are only logged.
                    if (p2pInfo.groupFormed)
                    {
                        if (m_checkTimer != null)
                            notifyConnection(1);
                    }
                    WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                    if (group != null)
                        Log.d(TAG, "Group Freq: " + group.getFrequency());
                }
                else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
                {
                    WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    if (thisDevice != null)
                    {
                        m_nConnectState = thisDevice.status;
                        Log.d(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:" + m_nConnectState);
                    }
                }
                else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action))
                {
                    m_nDiscoverState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 10000);
                    Log.d(TAG, "WIFI_P2P_DISCOVERY_CHANGED_ACTION:" + m_nDiscoverState);
                }
            }
        };
    }

    /**
     * Call this after construction and before connecting so the state fields and peer list are
     * kept up to date. Pair it with unregisterReceiver on the same activity.
     */
    public void registerReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

        m_activity.registerReceiver(m_wdReceiver, filter);
    }

    public void unregisterReceiver()
    {
        m_activity.unregisterReceiver(m_wdReceiver);
    }

    /**
     * Replaces any pending task with a one-shot task that connects to m_devFound after the delay,
     * or reports 0 if that field is null. TimerTask runs on the Timer's own background thread, not
     * on the main thread.
     */
    public static void delayForConnect(int millisecond)
    {
        stopCheckTimer();
        m_checkTimer = new Timer();
        m_checkTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (m_devFound != null)
                    connectToPeer(m_devFound);
                else
                    notifyConnection(0);
            }
        };
        m_checkTimer.schedule(m_checkTask, millisecond);
    }

    /**
     * Armed once connect() has been accepted. If no group-formed broadcast reports 1 and cancels
     * this timer within the delay, result 2 ends the attempt.
     */
    public static void startCheckConnection(int millisecond)
    {
        stopCheckTimer();
        m_checkTimer = new Timer();
        m_checkTask = new TimerTask()
        {
            @Override
            public void run()
            {
                notifyConnection(2);
            }
        };
        m_checkTimer.schedule(m_checkTask, millisecond);
    }

    /**
     * Deadline for the name search: if no matching peer leads to a connect within the delay,
     * result 0 ends the attempt.
     */
    public static void startCheckDevice(int millisecond)
    {
        stopCheckTimer();
        m_checkTimer = new Timer();
        m_checkTask = new TimerTask()
        {
            @Override
            public void run()
            {
                notifyConnection(0);
            }
        };
        m_checkTimer.schedule(m_checkTask, millisecond);
    }

    /**
     * cancel() stops the Timer's thread and drops its pending task. Both fields are set to null in
     * every case, so the receiver then sees no attempt in progress.
     */
    public static void stopCheckTimer()
    {
        if (m_checkTimer != null && m_checkTask != null)
            m_checkTimer.cancel();
        m_checkTimer = null;
        m_checkTask = null;
    }

    /**
     * Common exit for every attempt, called from timer threads and main-thread callbacks. Result 1
     * keeps the group. Any other result stops discovery, cancels a pending connect and removes the
     * group before reporting.
     */
    public static void notifyConnection(int result)
    {
        stopCheckTimer();
        m_sFindingDev = null;
        if (result != 1 && m_manager != null)
        {
            m_manager.stopPeerDiscovery(m_channel, null);
            m_manager.cancelConnect(m_channel, null);
            disconnect();
        }
        WifiUtil.ConnectFinished(result);
    }

    /**
     * Linear search by exact, case-sensitive deviceName; returns the first match, or null when the
     * list is empty or no name matches.
     */
    public static WifiP2pDevice findPeer(String name)
    {
        WifiP2pDevice dev = null;
        for (int i = 0; i < m_lstPeers.size(); i++)
        {
            dev = m_lstPeers.get(i);
            if (dev.deviceName.equals(name))
                return dev;
        }
        return null;
    }

    /**
     * Uses WPS keypad setup with the fixed PIN below. onSuccess only means the framework accepted
     * the request, so the 10-second check timer waits for the connection broadcast; an immediate
     * failure reports 0.
     */
    public static void connectToPeer(WifiP2pDevice dev)
    {
        Log.d(TAG, "connectToPeer " + dev.deviceName + "\r\n");
        m_config = new WifiP2pConfig();
        m_config.deviceAddress = dev.deviceAddress;
        m_config.wps.setup = WpsInfo.KEYPAD;
        m_config.wps.pin = "00000000";

        m_manager.connect(m_channel, m_config, new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                // WiFiDirectBroadcastReceiver will notify us.
                Log.d(TAG, "connectTo success");
                startCheckConnection(10 * 1000);
            }

            @Override
            public void onFailure(int reason)
            {
                Log.d(TAG, "connectTo fail");
                notifyConnection(0);
            }
        });
    }

    /**
     * The list is cleared first, so an empty callback leaves it empty. A match clears the pending
     * name so later updates cannot trigger again, and delayForConnect replaces the 20-second
     * search timer with a one-second connect delay.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers)
    {
        m_lstPeers.clear();
        int nSize = peers.getDeviceList().size();
        Log.d(TAG, "onPeersAvailable " + nSize + "\r\n");
        if (nSize == 0)
            return;

        m_lstPeers.addAll(peers.getDeviceList());

        for (int i = 0; i < nSize; i++)
            Log.d(TAG, "Peer device: " + m_lstPeers.get(i).deviceName + "\r\n");

        if (m_sFindingDev == null)
            return;
        WifiP2pDevice devTarget = findPeer(m_sFindingDev);
        if (devTarget != null)
        {
            m_sFindingDev = null;
            m_devFound = devTarget;
            delayForConnect(1000);
        }
    }

    /**
     * Returns 1 when the peer is already known and a connect has started, or -1 when a search
     * began; the final outcome arrives later through notifyConnection. Example: connectTo("A")
     * with an empty list sets m_sFindingDev to "A", starts discovery, arms a 20000 ms timer and
     * returns -1.
     */
    public static int connectTo(String name)
    {
        WifiP2pDevice dev = findPeer(name);
        Log.d(TAG, "Want to connect to " + name + " " +  (dev != null) + "\r\n");
        int nRet = 1;
        if (dev != null)
        {
            m_devFound = dev;
            connectToPeer(dev);
        }
        else
        {
            m_sFindingDev = name;
            WDUtil.startDiscover();
            startCheckDevice(20 * 1000);
            nRet = -1;
        }
        return nRet;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info)
    {
        String strAddr = info.groupOwnerAddress.getHostAddress();
        if (info.groupFormed && info.isGroupOwner)
        {

        }
        else if (info.groupFormed)
        {

        }
        Log.d(TAG, "groupOwnerAddress: " + strAddr);
    }

    /**
     * Removes any current P2P group; the result is only logged, so callers cannot wait for it.
     */
    public static void disconnect()
    {
        m_manager.removeGroup(m_channel, new WifiP2pManager.ActionListener()
        {
            @Override
            public void onSuccess()
            {
                Log.d(TAG, "removeGroup onSuccess -");
            }

            @Override
            public void onFailure(int reason)
            {
                Log.d(TAG, "removeGroup onFailure -" + reason);
            }
        });
    }

    /**
     * Clears the peer list and stops running discovery before checking permission. On TIRAMISU and
     * later it needs NEARBY_WIFI_DEVICES, and before that ACCESS_FINE_LOCATION. If the permission
     * is missing, it only requests it (request code 100) and returns false. true means
     * discoverPeers was issued, not that it succeeded.
     */
    public static boolean startDiscover()
    {
        Log.d(TAG, "startDiscover\r\n");
        boolean bStarted = false;
        m_lstPeers.clear();
        m_manager.stopPeerDiscovery(m_channel, null);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        {
            if (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 100);
            else
                bStarted = true;
        }
        else
        {
            if (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            else
                bStarted = true;
        }
        if (bStarted)
        {
            m_manager.discoverPeers(m_channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Discovery success");
                }
                @Override
                public void onFailure(int reason) {
                    Log.d(TAG, "Discovery fail");
                }
            });
        }
        return bStarted;
    }

    public boolean isP2PEnabled()
    {
        return m_bWDEnabled;
    }
}
