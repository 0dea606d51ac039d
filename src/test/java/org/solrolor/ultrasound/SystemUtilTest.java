/*
 * Checks SystemUtil's device facts and settings helpers against the passing device from
 * PassingDevice.setUp and a started MyActivity. Facts are compared with the platform's own Locale
 * and Build values and with the sizes PassingDevice sets. Settings are saved through the setters,
 * the static copies are then overwritten, and a new MyActivity or SelfTestActivity must reload
 * them. The remaining tests set shadow Settings.Global, location, Wi-Fi and Bluetooth state and
 * check what SystemUtil reports or starts.
 */
package org.solrolor.ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.garvavo.ultrasound.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Device facts, saved settings, and OTG, location, Wi-Fi and Bluetooth state. */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {
    private MyActivity activity;

    @Before
    public void startMain() {
        PassingDevice.resetApp();
        PassingDevice.setUp();
        activity = Robolectric.setupActivity(MyActivity.class);
    }

    @Test
    public void factsAreTheDevicesOwn() {
        assertEquals(Locale.getDefault().getLanguage(), SystemUtil.getSystemLanguage());
        assertEquals(Locale.getDefault().toString(), SystemUtil.GetSystemLocale());
        assertEquals(Build.VERSION.RELEASE, SystemUtil.getSystemVersion());
        assertEquals(Build.MODEL, SystemUtil.getSystemModel());
        assertEquals(Build.BRAND, SystemUtil.getDeviceBrand());
        assertEquals("1.0", SystemUtil.getAppVersionName(activity));
        assertEquals(activity.getFilesDir().getAbsolutePath(), SystemUtil.getAppPrivatePath(activity));
        // The diagonal of 1280 x 800 is about 1509.4 px, and at 160 dpi that gives about 9.43
        // inches.
        assertEquals(9.43, SystemUtil.getScreenSizeInInch(activity), 0.01);
        assertEquals(1280, SystemUtil.getScreenWidth(activity));
        assertEquals(800, SystemUtil.getScreenHeight(activity));
        // PassingDevice's total memory of 4L << 30 bytes, divided by 1 << 20, gives 4096.
        assertEquals(4096, SystemUtil.getRAmSize(activity));
        // The 4,000,000 registered blocks at ShadowStatFs's 4096-byte block size come to
        // 16,384,000,000 bytes, and divided by 1 << 20 that gives 15625.
        assertEquals(15625, SystemUtil.getStorageSize(activity));

        SystemUtil.showDeviceInfo(activity);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, info.getAction());
        // The flags must be exactly these two, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, info.getFlags());
    }

    @Test
    public void savedSettingsAreReadOnTheNextStart() {
        // The setters persist the values and the static fields are then set to the opposite, so
        // only a reload on the next start can pass the assertions.
        SystemUtil.setSelftestShown(activity, false);
        SystemUtil.setHideSystemBar(activity, false);
        SystemUtil.setAutoBrightSetting(activity, 1);
        SystemUtil.isSelftestShown = true;
        SystemUtil.isHideSystemBar = true;
        SystemUtil.isAutoBright = false;

        Robolectric.setupActivity(MyActivity.class);
        assertFalse(SystemUtil.isHideSystemBar());
        assertTrue(SystemUtil.isAutoBrightSetting());
        // Reset so that SelfTestActivity runs its check, instead of skipping it on appState 200,
        // and reads ShowSelftest again.
        SystemUtil.appState = 0;
        Robolectric.setupActivity(SelfTestActivity.class);
        assertFalse(SystemUtil.isSelftestShown());
    }

    @Test
    public void otgIsOffOnlyForAnExplicitZero() {
        ContentResolver settings = activity.getContentResolver();
        // Not disabled before the key is written. enableOppoOTG leaves a value of 2 as it is and
        // turns only 0 into 1.
        assertFalse(SystemUtil.isOppoOTGDisabled(activity));
        Settings.Global.putInt(settings, "sys.oppo.otg_support", 2);
        SystemUtil.enableOppoOTG(activity);
        assertEquals(2, Settings.Global.getInt(settings, "sys.oppo.otg_support", -1));

        Settings.Global.putInt(settings, "sys.oppo.otg_support", 0);
        // No toast yet, so the next toast must come from the new activity seeing the 0 when it
        // starts.
        assertNull(ShadowToast.getTextOfLatestToast());
        Robolectric.setupActivity(MyActivity.class);
        assertEquals(activity.getString(R.string.otg_not_enable), ShadowToast.getTextOfLatestToast());
        SystemUtil.enableOppoOTG(activity);
        assertEquals(1, Settings.Global.getInt(settings, "sys.oppo.otg_support", -1));
    }

    @Test
    public void radiosAndLocationFollowTheDevice() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With GPS and network both off, the call returns false and opens the location settings.
        // The network provider alone then gives true, and nothing is started.
        assertFalse(SystemUtil.enableLocationService(activity));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(SystemUtil.enableLocationService(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertFalse(SystemUtil.isWifiEnabled(activity));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // isBluetoothEnabled follows the default adapter's enabled state both ways.
        assertTrue(SystemUtil.isBluetoothEnabled(activity));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(SystemUtil.isBluetoothEnabled(activity));
    }
}
