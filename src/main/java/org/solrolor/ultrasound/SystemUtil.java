/*
 * Static helpers that report device facts (language, OS release, model, brand, screen size and
 * pixel counts, RAM and storage in MiB), open system settings screens and read or change a few
 * global and system settings. Three user flags live in static fields and are mirrored into the
 * default shared preferences under the keys AutoBright, ShowSelftest and HideSystemBar. Each
 * setter updates its field before calling apply(), so the matching getter returns the new value at
 * once while the disk write finishes in the background.
 */
package org.solrolor.ultrasound;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Locale;

import org.qtproject.qt.android.bindings.QtActivity;

public class SystemUtil
{
    /**
     * Brightness written to the system when setAutoBrightSetting switches into manual mode; the
     * platform's SCREEN_BRIGHTNESS setting takes values from 0 to 255.
     */
    public static int defaultBright = 204;
    public static boolean isAutoBright = false;// 默认手动
    public static boolean isHideSystemBar = false;
    public static boolean isSelftestShown = false;
    public static int appState;

    public SystemUtil()
    {
    }

    public static String getSystemLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getSystemModel()
    {
        return android.os.Build.MODEL;
    }

    public static String getDeviceBrand()
    {
        return android.os.Build.BRAND;
    }

    /**
     * Looks up this app's own package and returns its versionName; if the lookup throws
     * NameNotFoundException, the trace is printed and the empty string is returned.
     */
    public static String getAppVersionName(QtActivity context)
    {
        String versionName = "";
        try
        {
            PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        }catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Absolute path of the app-private internal files directory; a null directory is reported as
     * the empty string.
     */
    public static String getAppPrivatePath(QtActivity activity)
    {
        File dir = activity.getFilesDir();
        if (dir != null)
            return dir.getAbsolutePath();
        else
            return "";
    }

    /**
     * The global integer setting defaults to -1 when the key is absent, and only an explicit 0
     * counts as disabled, so both -1 and 1 return false.
     */
    public static boolean isOppoOTGDisabled(Context context)
    {
        int support = Settings.Global.getInt(context.getContentResolver(), "sys.oppo.otg_support", -1);
        Log.i("system", "" + support);
        return (support == 0);
    }

    /**
     * Writes 1 only when the setting currently reads 0, so an absent key (-1) stays absent;
     * writing to Settings.Global needs the WRITE_SECURE_SETTINGS permission.
     */
    public static void enableOppoOTG(QtActivity activity)
    {
        ContentResolver contentResolver = activity.getContentResolver();
        int support = Settings.Global.getInt(contentResolver, "sys.oppo.otg_support", -1);
        if (support == 0)
            Settings.Global.putInt(contentResolver, "sys.oppo.otg_support", 1);
    }

    /**
     * Unlike getSystemLanguage, which returns only the language code such as "en", this returns
     * the full locale string such as "en_US".
     */
    public static String GetSystemLocale()
    {
        return java.util.Locale.getDefault().toString();
    }

    public static void showDeviceInfo(QtActivity activity)
    {
        Intent systemInfo = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
        systemInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        systemInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(systemInfo);
    }

    /**
     * Diagonal in inches: getRealSize gives the full pixel size including system bars, each axis
     * is divided by its physical dpi, and the results are combined by Pythagoras. Example:
     * 1080x2400 px at 400 dpi on both axes gives 2.7 and 6.0 inches, and sqrt(7.29 + 36) is about
     * 6.58.
     */
    public static float getScreenSizeInInch(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float x = screenSize.x / dm.xdpi;
        float y = screenSize.y / dm.ydpi;
        return (float) Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
    }

    /**
     * Total RAM in MiB: totalMem in bytes is divided by 1024 twice, so 8,589,934,592 bytes gives
     * 8192; integer division drops any remainder.
     */
    public static int getRAmSize(Context context)
    {
        long totalRamSize = 0L;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        totalRamSize = memoryInfo.totalMem / 1024 / 1024;
        return (int) totalRamSize;
    }

    /**
     * Total size, not free space, of the filesystem holding the app's files directory, in MiB.
     * Example: 4096-byte blocks times 30,000,000 blocks is 122,880,000,000 bytes, which gives
     * 117,187 MiB after two integer divisions.
     */
    public static int getStorageSize(Activity activity)
    {
        long totalStorageSize = 0L;
        StatFs stats = new StatFs(activity.getFilesDir().getPath());
        long block = stats.getBlockSizeLong();
        long blocks = stats.getBlockCountLong();

        totalStorageSize = block * blocks / 1024 / 1024;
        return (int) totalStorageSize;
    }

    /**
     * Full pixel width from getRealSize, including areas covered by system bars; width and height
     * follow the current rotation.
     */
    public static int getScreenWidth(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize.x;
    }

    public static int getScreenHeight(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize.y;
    }

    /**
     * Returns only the cached flag; it does not query the system brightness mode.
     */
    public static boolean isAutoBrightSetting()
    {
        return isAutoBright;
    }

    /**
     * Returns false and changes nothing unless the app holds the write-settings grant. Otherwise
     * it caches and stores whether mode is automatic, then writes the system mode only when it
     * differs from the current one. A missing mode setting is read as manual.
     */
    public static boolean setAutoBrightSetting(Activity activity, int mode)
    {
        if (Settings.System.canWrite(activity))
        {
            isAutoBright = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("AutoBright", isAutoBright);
            editor.apply();

            ContentResolver resolver = activity.getContentResolver();
            int oldMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (oldMode != mode)
            {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
                // Brightness is reset only on an actual switch into manual mode, so calling again
                // in manual mode keeps the user's current level.
                if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, defaultBright);
            }

            return true;
        }
        return false;
    }

    public static boolean isSelftestShown()
    {
        return isSelftestShown;
    }

    /**
     * The field is set before the asynchronous apply(), so isSelftestShown returns the new value
     * even while the write is still pending.
     */
    public static void setSelftestShown(Activity activity, boolean isSelfShow)
    {
        isSelftestShown = isSelfShow;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("ShowSelftest", isSelftestShown);
        editor.apply();
    }


    public static boolean isHideSystemBar()
    {
        return isHideSystemBar;
    }

    /**
     * Same pattern as setSelftestShown: the cache is updated first, then the value is written
     * under HideSystemBar.
     */
    public static void setHideSystemBar(Activity activity, boolean hideSystemBar)
    {
        isHideSystemBar = hideSystemBar;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("HideSystemBar", isHideSystemBar);
        editor.apply();
    }

    /**
     * A provider query that throws is logged and counted as disabled. If both GPS and network are
     * off, the location source settings screen opens and false is returned without waiting for the
     * user; otherwise the result is true.
     */
    public static boolean enableLocationService(QtActivity activity)
    {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        try
        {
            gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // 判断定位是否开启
        boolean networkProvider = false;
        try
        {
            networkProvider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        if (!gps && !networkProvider)
        {
            // 没开启的话stard activiy
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // No FLAG_ACTIVITY_NEW_TASK is added because the activity itself starts the screen,
            // unlike showDeviceInfo.
            activity.startActivity(intent);
        }
        if (gps || networkProvider)
            return true;
        return false;
    }

    /**
     * Reports whether the Wi-Fi radio is switched on, not whether it is connected to a network.
     */
    public static boolean isWifiEnabled(QtActivity activity)
    {
        WifiManager wifiMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and that case is reported as
     * disabled.
     */
    public static boolean isBluetoothEnabled(QtActivity activity)
    {
        boolean bRet = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
            bRet = bluetoothAdapter.isEnabled();
        return bRet;
    }

}
