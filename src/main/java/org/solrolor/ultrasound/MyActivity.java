/*
 * Hosts a Qt-based app as an Android activity and connects it to platform services. It sets window
 * insets and can hide the system bars, listens for USB permission and Wi-Fi scan broadcasts, and
 * adjusts screen brightness while the activity is in the foreground. onResume applies a brightness
 * setting through changeBrightness and onPause undoes it through restoreBrightness; the two share
 * the saved mode and level fields. The public methods requestPermissions and chooseUpdateApk start
 * system screens, and their results come back through onActivityResult. From there the code either
 * continues the USB permission requests or streams the chosen APK into a PackageInstaller session,
 * while relative mouse motion is handed to native code.
 */
package org.solrolor.ultrasound;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import com.garvavo.ultrasound.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt.android.bindings.QtActivity;

public class MyActivity extends QtActivity {
    private int m_nSelfTestState = 0;
    /**
     * When true, mouse touch events are swallowed and mouse moves are forwarded as relative deltas
     * to OnMouseRelative. Only enableMouseRelative sets it.
     */
    private boolean m_bEnableMouseRelative = false;
    /**
     * Records the cursor state last applied, so showCursor changes the pointer icon only on a real
     * change. It starts true, so a first showCursor(true) does nothing.
     */
    private boolean m_bShowCursor = true;

    /**
     * These actions are set on the PendingIntents passed to requestPermission and are also in
     * mUsbReceiver's filter, so the permission answers arrive at that receiver.
     */
    private final static String ACTION_USBKEY_PERMISSION = "org.solrolor.ultrasound.USBKEY_PERMISSION";
    private final static String ACTION_USBPROBE_PERMISSION = "org.solrolor.ultrasound.USBPROBE_PERMISSION";
    /**
     * Action of the PendingIntent given to the installer session's commit in updateApk.
     */
    private final static String ACTION_UPDATE_APK = "org.solrolor.ultrasound.ACTION_UPDATE_APK";

    private boolean m_IsReceiverRegistered = false;
    /**
     * Created at the end of onCreate. onResume and onPause register and unregister its receiver,
     * so it must exist before the first resume.
     */
    private WDUtil m_wdUtil = null;
    /**
     * Brightness level saved by changeBrightness for restoreBrightness to write back. -1 means
     * there is nothing to restore.
     */
    private int m_nBrightValue = -1;
    /**
     * Brightness mode seen by changeBrightness before it changed anything. restoreBrightness puts
     * this mode back.
     */
    private int m_nBrightMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 15 and later, the decor view is padded by the system bar and cutout insets so
        // that content does not sit under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
                Insets systemInsets = windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() |
                                WindowInsetsCompat.Type.displayCutout()
                );
                // 手动给根视图设置 padding（避免内容被遮挡）
                v.setPadding(
                        systemInsets.left,
                        systemInsets.top,
                        systemInsets.right,
                        systemInsets.bottom
                );
                // 返回 CONSUMED，表示已处理，避免重复处理
                return WindowInsetsCompat.CONSUMED;
            });
        }
        // HideSystemBar defaults to true, so the bars are hidden unless the preference was turned
        // off. The value is kept in a static SystemUtil field.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SystemUtil.isHideSystemBar = settings.getBoolean("HideSystemBar", true);
        if (SystemUtil.isHideSystemBar) {
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
            windowInsetsController.hide(WindowInsetsCompat.Type.systemGestures());
            // Hidden bars can be shown for a while by swiping in from the screen edge.
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // A single receiver takes USB attach and detach, both permission answers, and Wi-Fi scan
        // results. onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USBKEY_PERMISSION);
        filter.addAction(ACTION_USBPROBE_PERMISSION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // From Android 13 a runtime receiver needs an explicit export flag, and this one is
        // registered as exported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(mUsbReceiver, filter);
        }

        SystemUtil.isAutoBright = settings.getBoolean("AutoBright", false);
        // Computed once per creation. changeBrightness writes this level when automatic brightness
        // is off.
        SystemUtil.defaultBright = calcDefaultBrightness();

        m_timer = new Timer();
        m_timerTask = new TimerTask() {
            @Override
            public void run() {
            }
        };
        WifiUtil.InitWifi(this);
        // Static flag set to 200 once setup is done and reset to 0 in onDestroy.
        SystemUtil.appState = 200;
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        m_wdUtil = new WDUtil(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate. Cancelling the timer ends its background
        // thread.
        unregisterReceiver(mUsbReceiver);
        m_timer.cancel();
        WDUtil.disconnect();
        super.onDestroy();
        WifiUtil.UninitWifi();
        SystemUtil.appState = 0;
    }

    @Override
    protected void onResume(){
        super.onResume();
        m_wdUtil.registerReceiver();
        if(SystemUtil.isOppoOTGDisabled(this)) {
            Toast.makeText(this, R.string.otg_not_enable, Toast.LENGTH_LONG).show();
        }
        // Brightness is changed on every resume and restored on every pause, so leaving the app
        // gives back the user's own setting.
        changeBrightness();
    }

    @Override
    protected void onPause(){
        super.onPause();
        m_wdUtil.unregisterReceiver();
        restoreBrightness();
    }

    /**
     * Does nothing without write-settings permission. If AutoBright is on and the mode is manual,
     * it saves the level and switches to automatic. If AutoBright is off, it switches automatic to
     * manual, or saves the current manual level, and then writes defaultBright. Example: the
     * maximum is 255, so the default is 204. A manual level of 100 is saved as 100 and 204 is
     * written; on pause, 100 is written back. If the level is already 204, nothing is written and
     * -1 is kept.
     */
    public void changeBrightness() {
        if(!Settings.System.canWrite(this)) {
            return;
        }
        ContentResolver cr = getContentResolver();
        m_nBrightMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if(SystemUtil.isAutoBright) {
            if(m_nBrightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                // 128 is used only when the setting cannot be read.
                m_nBrightValue = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128);
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
            else {
                m_nBrightValue = -1;
            }
        }
        else {
            if(m_nBrightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                m_nBrightValue = -1;
            }
            else {
                m_nBrightValue = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128);
            }
            // After a switch from automatic, m_nBrightValue is -1 here, so the default level is
            // written while no old level is kept.
            if(m_nBrightValue != SystemUtil.defaultBright) {
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, SystemUtil.defaultBright);
            }
            else {
                m_nBrightValue = -1;
            }
        }
    }

    /**
     * Writes the mode back only if it differs from the current one. The level is restored only
     * under the conditions noted below.
     */
    public void restoreBrightness() {
        if(!Settings.System.canWrite(this)) {
            return;
        }
        ContentResolver cr = getContentResolver();
        int nMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if(m_nBrightMode != nMode) {
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, m_nBrightMode);
        }
        // A saved brightness is written back only in manual mode. A value of -1 means
        // changeBrightness did not change the level, so there is nothing to restore.
        if(m_nBrightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL && m_nBrightValue >= 0) {
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, m_nBrightValue);
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BroadcastReceiver", action);
            if(action.equals(ACTION_USBKEY_PERMISSION)) {
                // A key permission answer leads to a new request with bit 2 only, so any probe
                // device that still lacks permission is asked for next.
                requestUSBPermission(2);
            }
            else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Scan results are forwarded only when WifiUtil.m_nUserData is nonzero, and that
                // value is passed back to ScanFinished.
                if(WifiUtil.m_nUserData != 0)
                    WifiUtil.ScanFinished(WifiUtil.m_nUserData);
            }
            else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            }
            else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            }
        }
    };

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    public static int CODE_WRITE_SETTINGS_PERMISSION = 1001;
    public static int CODE_SELECT_APK = 1002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result of the settings screen is not inspected. Returning from it always goes on to
        // request USB permission for both kinds of device.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            requestUSBPermission(3);
        }
        else if(requestCode == CODE_SELECT_APK && resultCode == RESULT_OK && data != null) {
            Uri apkUri = data.getData();
            Log.i("system", "select apk: " + apkUri.getPath());
            updateApk(apkUri);
        }
    }

    /**
     * Looks up the framework integer config_screenBrightnessSettingMaximum by name. If the id is 0
     * or the lookup throws, 255 is used. The result is 80% truncated to an int: 255 gives 204, and
     * 4095 gives 3276.
     */
    public int calcDefaultBrightness() {
        int nMaxBrightness = 255;
        try {
            Resources systemResources = Resources.getSystem();
            int brightnessId = systemResources.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
            if(brightnessId != 0) {
                nMaxBrightness = systemResources.getInteger(brightnessId);
            }
        }
        catch(Exception e){
        }
        return (int)(nMaxBrightness * 0.8);
    }

    /**
     * type is a bit mask: bit 1 selects key devices, bit 2 selects probe devices, and 3 selects
     * both. Devices that already have permission are skipped. Permission is requested for the
     * first match in the map's iteration order, and the loop then stops, so each call opens at
     * most one dialog. The answer arrives later as a broadcast to mUsbReceiver.
     */
    protected void requestUSBPermission(int type) {
        Intent intent = null;
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            int nPID = device.getProductId();
            int nVID = device.getVendorId();
            Log.i("system", "USB device: " + device.getDeviceName()  + " " + nPID);
            if(usbManager.hasPermission(device)) {
                continue;
            }
            if((type & 1) != 0 && nVID == 0xffff && (nPID == 0x103c || nPID == 0x103d)) {
                intent = new Intent(ACTION_USBKEY_PERMISSION);
                // The PendingIntent uses request code 0 and is immutable. Its only content is the
                // action that mUsbReceiver filters on.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                Log.i("system", "requestUSBPermission " + device.getDeviceName() + " " + nPID);
                usbManager.requestPermission(device, pendingIntent);
                break;
            }
            else if((type & 2) != 0 && ((nVID == 0x04b4 && (nPID == 0x00f3 || nPID == 0x00f1)) || (nVID == 0x11BF && nPID == 0x0612))) {
                intent = new Intent(ACTION_USBPROBE_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                Log.i("system", "requestPermission " + device.getDeviceName() + " " + nPID);
                usbManager.requestPermission(device, pendingIntent);
                break;
            }
        }
    }

    /**
     * If write-settings permission is already granted, this goes straight to the USB requests.
     * Otherwise the settings screen opens, and the USB requests follow in onActivityResult.
     */
    public void requestPermissions() {
        Log.i("system", "requestPermissions.");
        if(requestWriteSettingPermission()) {
            requestUSBPermission(3);
        }
    }

    public boolean requestWriteSettingPermission() {
        boolean bGrant = Settings.System.canWrite(this);
        Log.i("system", "requestWriteSettingPermission " + bGrant);
        // 检查权限
        if(!bGrant) {
            // Opens the system toggle for this package. The method returns false at once, because
            // the grant is known only after the activity result.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
        }
        return bGrant;
    }

    /**
     * Limits the picker to the APK MIME type. The chosen file comes back to onActivityResult under
     * CODE_SELECT_APK.
     */
    public void chooseUpdateApk() {
        // ACTION_GET_CONTENT，用户只能选择，并打开数据，不能进行修改；而ACTION_PICK，则用户可以直接从中选择修改某些数据。
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.android.package-archive");
        startActivityForResult(intent, CODE_SELECT_APK);
    }

    /**
     * Creates a full-install session, copies the APK into it as base.apk in 64 KiB chunks, fsyncs,
     * closes the stream and commits. An IOException abandons the session and is rethrown to the
     * outer catch, which shows it in a toast. The session is closed on every path.
     */
    public void updateApk(Uri apkUri) {
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        PackageInstaller.Session session = null;
        try {
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // The picker returns a content URI, so the APK is read through the content resolver.
                AssetFileDescriptor apkFd = getContentResolver().openAssetFileDescriptor(apkUri, "r");
                inputStream = apkFd.createInputStream();
                // The write length is declared up front from the file size, or -1 when unknown.
                outputStream = session.openWrite("base.apk", 0, apkFd.getLength());
                byte[] buffer = new byte[65536];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                // fsync forces the written bytes to storage before the commit.
                session.fsync(outputStream);
                // The installer refuses a commit while a stream of the session is still open.
                outputStream.close();
                // 安装完成后，系统会发送广播，这里可以注册一个广播接收器来监听安装结果
                Intent intent = new Intent(ACTION_UPDATE_APK);
                // The installer adds its result extras to this intent, which needs a mutable
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pendingIntent.getIntentSender());
            } catch (IOException e) {
                // The outer catch reports the failure.
                session.abandon();
                throw e;
            } finally {
                // Each stream is closed in its own try, so a failure while closing one does not
                // stop the other from closing.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, "APK update failure：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In relative mode, mouse events on the touch path, such as clicks, are consumed here and
        // never reach the views. The check uses the tool type of pointer 0.
        if(m_bEnableMouseRelative && ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            // 拦截鼠标点击事件
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // In relative mode, mouse actions other than moves are consumed. Move deltas are sent to
        // native code, and the event then still continues through normal dispatch.
        if(m_bEnableMouseRelative && ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            int nAction = ev.getAction();
            if(nAction != MotionEvent.ACTION_HOVER_MOVE && nAction != MotionEvent.ACTION_MOVE) {
                return true;
            }
            OnMouseRelative(ev.getAxisValue(MotionEvent.AXIS_RELATIVE_X), ev.getAxisValue(MotionEvent.AXIS_RELATIVE_Y));
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    public void enableMouseRelative(boolean bEnable) {
        m_bEnableMouseRelative = bEnable;
    }

    /**
     * TYPE_NULL hides the pointer over the decor view, and TYPE_ARROW shows it again.
     */
    public void showCursor(boolean bShow) {
        if(m_bShowCursor != bShow) {
            m_bShowCursor = bShow;
            if(bShow)
                getWindow().getDecorView().setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_ARROW));
            else
                getWindow().getDecorView().setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL));
        }
    }

    /**
     * Implemented in the loaded native library. It is called once for each mouse move while
     * relative mode is on.
     */
    public static native void OnMouseRelative(float x, float y);

    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private Timer m_timer;
    private TimerTask m_timerTask;
}
