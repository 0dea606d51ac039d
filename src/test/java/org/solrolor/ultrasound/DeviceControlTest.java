/*
 * Drives MyActivity under Robolectric to check how it writes system brightness, asks for USB
 * permissions and installs an APK picked through a document picker. Each test starts from
 * PassingDevice.resetApp. The helpers read and write Settings.System through the application's
 * ContentResolver, revoke WRITE_SETTINGS through AppOpsManager, attach shadow USB devices and
 * fetch the last permission request the app logged under the "system" tag. The USB test depends on
 * order: devices are attached after the activity starts, and the USB request comes only after the
 * write-settings screen returns.
 */
package org.solrolor.ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** Brightness, USB permissions and APK update on a started MyActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    /**
     * Shared by setting and userBrightness, so both work on the same system settings table that
     * the activity changes.
     */
    private final ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void resetApp() {
        PassingDevice.resetApp();
    }

    /** Robolectric's device has WRITE_SETTINGS granted; the user can take it back. */
    private static void denyWriteSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting MODE_IGNORED for this uid and package makes the app's brightness writes have no
        // effect. Call it before building the activity so that startup already sees the denial.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    private int setting(String name) {
        // Returns -1 for a setting never written, so a missing value cannot pass as mode 0 or as a
        // real level.
        return Settings.System.getInt(settings, name, -1);
    }

    /**
     * Sets up the user's own choice before the app acts: mode 0 is manual and 1 is automatic, and
     * level is the manual brightness.
     */
    private void userBrightness(int mode, int level) {
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, level);
    }

    @Test
    public void brightnessFollowsAutoBrightAndIsRestored() {
        userBrightness(0, 100);
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
        // Starting the activity records 204 as the app's default level and writes it over the
        // user's 100. Pausing then puts the user's 100 back.
        assertEquals(204, SystemUtil.defaultBright);
        assertEquals(204, setting(Settings.System.SCREEN_BRIGHTNESS));
        main.pause();
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));

        // With auto-bright switched on in the app, resume sets automatic mode 1. Pause restores
        // the manual mode 0 and level 100 that were written just before resume.
        assertTrue(SystemUtil.setAutoBrightSetting(main.get(), 1));
        userBrightness(0, 100);
        main.resume();
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        main.pause();
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));

        // The setting itself: manual mode writes the default level.
        userBrightness(1, 100);
        // Returns true because WRITE_SETTINGS is still granted in this test.
        assertTrue(SystemUtil.setAutoBrightSetting(main.get(), 0));
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(204, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void brightnessStaysWithoutWriteSettings() {
        // Denied before setup, so starting the activity leaves the user's level 100 in place.
        // setAutoBrightSetting reports false and leaves the mode at the 0 written by
        // userBrightness.
        denyWriteSettings();
        userBrightness(0, 100);
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertFalse(SystemUtil.setAutoBrightSetting(activity, 1));
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /**
     * Builds a UsbDevice with this path and vendor and product ids, no configurations and serial
     * "1", then registers it with the shadow UsbManager. granted says whether the app already
     * holds permission for it.
     */
    private static void attach(String name, int vendor, int product, boolean granted) {
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, null, null, "1", new UsbConfiguration[0],
                null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, granted);
    }

    /**
     * Keeps the last log under tag "system" whose message starts with "request" and returns its
     * text. get throws NoSuchElementException if no request was logged.
     */
    private static String lastRequest() {
        return ShadowLog.getLogsForTag("system").stream().filter(log -> log.msg.startsWith("request"))
                .reduce((first, second) -> second).get().msg;
    }

    @Test
    public void usbPermissionGoesToKeyAfterWriteSettingsThenToProbe() {
        // With WRITE_SETTINGS denied, requestPermissions first sends the user to the
        // write-settings screen for this package, before any USB request.
        denyWriteSettings();
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        // Three devices: the first is already granted, the second has other ids and the third is
        // ungranted. Only the third one's request is expected, by path and product id.
        attach("/dev/bus/usb/001/001", 0xffff, 0x103c, true);
        attach("/dev/bus/usb/001/002", 0x1234, 0x0001, false);
        attach("/dev/bus/usb/001/003", 0xffff, 0x103d, false);
        activity.requestPermissions();
        ShadowActivity.IntentForResult settingsScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.intent.getAction());
        assertEquals("package:com.garvavo.ultrasound", settingsScreen.intent.getDataString());

        // The settings screen's result continues the chain, so the next logged request names
        // /dev/bus/usb/001/003 with product id 0x103d.
        shadowOf(activity).receiveResult(settingsScreen.intent, Activity.RESULT_OK, null);
        assertEquals("requestUSBPermission /dev/bus/usb/001/003 " + 0x103d, lastRequest());

        attach("/dev/bus/usb/001/004", 0x11BF, 0x0612, false);
        // This action makes the app request permission for device 004, attached just before. idle
        // runs the receiver on the main looper before the log is read.
        activity.sendBroadcast(new Intent("org.solrolor.ultrasound.USBKEY_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("requestPermission /dev/bus/usb/001/004 " + 0x0612, lastRequest());
    }

    @Test
    public void pickedApkIsInstalledThroughASession() throws Exception {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        // A device's document picker opens any type; nothing else is installed here.
        IntentFilter picker = new IntentFilter(Intent.ACTION_GET_CONTENT, "*/*");
        // checkActivities(true) makes Robolectric refuse a start that no activity resolves, so
        // this filter is what lets the ACTION_GET_CONTENT intent through.
        picker.addCategory(Intent.CATEGORY_DEFAULT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        ComponentName docs = new ComponentName("docs", "docs.Picker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(docs);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(docs, picker);
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.chooseUpdateApk();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/vnd.android.package-archive", pick.intent.getType());

        // The file is served through the app's FileProvider authority, as a picked content URI
        // would be; the test afterwards checks only the status broadcast.
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        Uri picked = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        // Handing the picked URI back as the result starts the install. idle lets the main looper
        // deliver the installer's status broadcast before the assertion.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's installer answers a committed session on its status receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "org.solrolor.ultrasound.ACTION_UPDATE_APK".equals(intent.getAction())));
    }
}
