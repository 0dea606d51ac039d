// Stand-in for the Qt native program's side of WifiUtil's native methods, as a Robolectric shadow
// (listed in robolectric.properties). On a device the native program implements them; here they
// keep and log the last values they were given, where a run or a test reads them.
package org.solrolor.ultrasound.host;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.solrolor.ultrasound.WifiUtil;

@Implements(WifiUtil.class)
public class QtNativeWifiUtil {
    private static final String TAG = "QtNative";
    public static volatile Long lastScanUserData;
    public static volatile Integer lastConnectResult;

    @Implementation
    protected static void ScanFinished(long p_nUserData) {
        Log.i(TAG, "ScanFinished " + p_nUserData);
        lastScanUserData = p_nUserData;
    }

    @Implementation
    protected static void ConnectFinished(int nResult) {
        Log.i(TAG, "ConnectFinished " + nResult);
        lastConnectResult = nResult;
    }

    /** A hidden network shows an empty SSID. */
    @Implementation
    protected static boolean IsValidSSID(String p_strName) {
        return p_strName != null && !p_strName.isEmpty();
    }
}
