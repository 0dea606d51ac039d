/*
 * Checks SelfTestActivity, the screen that reports device checks and decides whether MyActivity
 * opens. The report text splits on CRLF into lines that end in two tabs and Pass or Fail. On a
 * passing device OK starts MyActivity and finishes; on a failing one OK only finishes. The screen
 * goes straight to MyActivity when the ShowSelftest preference is false or SystemUtil.appState is
 * already 200.
 */
package org.solrolor.ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.garvavo.ultrasound.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The self-test gate. */
@RunWith(RobolectricTestRunner.class)
public class SelfTestActivityTest {
    @Before
    public void resetApp() {
        PassingDevice.resetApp();
    }

    /**
     * Returns the class name of the next started activity, or null if none. Each call takes that
     * intent off the shadow's queue.
     */
    private static String startedActivity(SelfTestActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void passingDeviceShowsResultsAndOkStartsMain() {
        PassingDevice.setUp();
        SelfTestActivity activity = Robolectric.setupActivity(SelfTestActivity.class);
        // Five lines are expected, but only the screen size, resolution and Android version lines
        // are checked by content.
        String[] lines = ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString().split("\r\n");
        assertEquals(5, lines.length);
        // 9.4 follows from PassingDevice's 1280 x 800 px at 160 dpi: the diagonal of about 1509 px
        // divided by 160 is about 9.43.
        assertEquals("Screen size:  9.4 inches\t\tPass", lines[0]);
        assertEquals("Screen resolution:  1280 x 800\t\tPass", lines[1]);
        assertEquals("Android version:  15\t\tPass", lines[4]);
        // 100 marks the self-test as showing, below the 200 of a running main screen.
        assertEquals(100, SystemUtil.appState);
        assertNull(startedActivity(activity));

        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(MyActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smallScreenFailsAndOkOnlyCloses() {
        // Without PassingDevice.setUp, Robolectric's default screen fails the size check on the
        // first line.
        ActivityController<SelfTestActivity> screen = Robolectric.buildActivity(SelfTestActivity.class).setup();
        SelfTestActivity activity = screen.get();
        String text = ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString();
        assertTrue(text, text.split("\r\n")[0].endsWith("\t\tFail"));
        // Rotation recreates the screen while appState is 100.
        activity = screen.recreate().get();

        // After recreation OK still only closes the screen, so the failed result survives the
        // rebuild.
        activity.findViewById(R.id.btnOk).performClick();
        assertNull(startedActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipsToMainWhenHiddenByPrefOrAlreadyRunning() {
        PassingDevice.setUp();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ShowSelftest", false).commit();
        SelfTestActivity activity = Robolectric.setupActivity(SelfTestActivity.class);
        // With ShowSelftest false the screen starts MyActivity and finishes on its own, with no
        // click.
        assertEquals(MyActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());

        // appState 200: the main screen already runs, so no check at all.
        SystemUtil.appState = 200;
        activity = Robolectric.setupActivity(SelfTestActivity.class);
        assertEquals(MyActivity.class.getName(), startedActivity(activity));
        // With appState 200 no content view is set, so txtInfo is not found.
        assertNull(activity.findViewById(R.id.txtInfo));
    }
}
