package org.solrolor.ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 2: the main screen's start and stop. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    @Before
    public void resetApp() {
        PassingDevice.resetApp();
    }

    private static boolean statusBarVisible(MyActivity activity) {
        return activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
    }

    @Test
    public void startHidesBarsAndSetsUpWifiAndStopResets() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        assertEquals(200, SystemUtil.appState);
        assertNotNull(WifiUtil.mWifiManager);
        assertNotNull(WifiUtil.mConnManager);
        assertTrue(SystemUtil.isHideSystemBar);
        assertFalse(statusBarVisible(controller.get()));

        controller.pause().stop().destroy();
        assertEquals(0, SystemUtil.appState);
        assertEquals(null, WifiUtil.mWifiManager);
    }

    @Test
    public void barsStayWhenPrefIsFalse() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("HideSystemBar", false).commit();
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        assertFalse(SystemUtil.isHideSystemBar);
        assertTrue(statusBarVisible(activity));
    }
}
