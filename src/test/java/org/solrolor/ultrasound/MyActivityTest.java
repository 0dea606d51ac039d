/*
 * Checks MyActivity's effects on shared static state, its hiding of the system bars, and its
 * relative-mouse and cursor handling. Each test resets app state first because SystemUtil and
 * WifiUtil fields outlive a test. Start is judged by appState 200 and non-null WifiUtil managers,
 * and stop by appState 0 and a null Wi-Fi manager. The mouse test builds mouse MotionEvents with
 * relative axes, then watches QtNativeMyActivity.lastMouseRelative and a touch listener on the
 * decor view to see where each event went.
 */
package org.solrolor.ultrasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.WindowInsets;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.solrolor.ultrasound.host.QtNativeMyActivity;

import java.util.ArrayList;
import java.util.List;

/** The main screen's start and stop. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    @Before
    public void resetApp() {
        PassingDevice.resetApp();
    }

    private static boolean statusBarVisible(MyActivity activity) {
        // Reads the decor view's root insets, so the result reflects whether the window currently
        // shows the status bar.
        return activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
    }

    @Test
    public void startHidesBarsAndSetsUpWifiAndStopResets() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        // 200 marks a running main screen; SelfTestActivity skips its check on this same value.
        assertEquals(200, SystemUtil.appState);
        assertNotNull(WifiUtil.mWifiManager);
        assertNotNull(WifiUtil.mConnManager);
        assertTrue(SystemUtil.isHideSystemBar);
        assertFalse(statusBarVisible(controller.get()));

        // Destroy drops the Wi-Fi manager and returns appState to 0.
        controller.pause().stop().destroy();
        assertEquals(0, SystemUtil.appState);
        assertEquals(null, WifiUtil.mWifiManager);
    }

    @Test
    public void barsStayWhenPrefIsFalse() {
        // commit writes synchronously, unlike apply, so the preference is in place when the
        // activity reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("HideSystemBar", false).commit();
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        assertFalse(SystemUtil.isHideSystemBar);
        assertTrue(statusBarVisible(activity));
    }

    /**
     * Builds one mouse pointer at absolute 0,0 with the given AXIS_RELATIVE_X and AXIS_RELATIVE_Y,
     * from SOURCE_MOUSE.
     */
    private static MotionEvent mouseEvent(int action, float relativeX, float relativeY) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_X, relativeX);
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_Y, relativeY);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /** Relative mouse and cursor. */
    @Test
    public void relativeMouseGoesToNativeAndSwallowsButtons() {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        View decor = activity.getWindow().getDecorView();
        List<MotionEvent> touches = new ArrayList<>();
        // The listener returns add's true, so it consumes each event, and the list records every
        // touch that reaches the view.
        decor.setOnTouchListener((view, event) -> touches.add(event));
        // Cleared so that a value left by an earlier test or step cannot satisfy the assertions.
        QtNativeMyActivity.lastMouseRelative = null;

        activity.enableMouseRelative(true);
        activity.dispatchGenericMotionEvent(mouseEvent(MotionEvent.ACTION_HOVER_MOVE, 3, -2));
        assertArrayEquals(new float[] {3, -2}, QtNativeMyActivity.lastMouseRelative, 0);
        // In relative mode the activity consumes a mouse press, so it never reaches the decor
        // view's listener.
        assertTrue(activity.dispatchTouchEvent(mouseEvent(MotionEvent.ACTION_DOWN, 0, 0)));
        assertTrue(touches.isEmpty());

        QtNativeMyActivity.lastMouseRelative = null;
        // With relative mode off, hover movement is not forwarded and the press reaches the view
        // as a normal touch.
        activity.enableMouseRelative(false);
        activity.dispatchGenericMotionEvent(mouseEvent(MotionEvent.ACTION_HOVER_MOVE, 3, -2));
        assertNull(QtNativeMyActivity.lastMouseRelative);
        activity.dispatchTouchEvent(mouseEvent(MotionEvent.ACTION_DOWN, 0, 0));
        assertEquals(1, touches.size());

        // Hiding the cursor sets the null system pointer icon on the decor view, and showing it
        // sets the arrow.
        activity.showCursor(false);
        assertEquals(PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_NULL), decor.getPointerIcon());
        activity.showCursor(true);
        assertEquals(PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_ARROW), decor.getPointerIcon());
    }
}
