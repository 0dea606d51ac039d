package org.solrolor.ultrasound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Sets Robolectric's device up as one that passes the self-test, and resets the app's state. */
final class PassingDevice {
    private PassingDevice() {
    }

    /** As a new process would start: Robolectric keeps static state, and gives each test new dirs. */
    static void resetApp() {
        SystemUtil.appState = 0;
        WifiUtil.m_nRef = 0;
        WifiUtil.m_nUserData = 0;
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setUp() {
        // 1280 x 800 px at 160 dpi: a 9.4-inch screen.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(app.getFilesDir(), 4_000_000, 2_000_000, 2_000_000);
    }

    /** Runs the main looper until the condition holds; the app's own threads and timers go on meanwhile. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
