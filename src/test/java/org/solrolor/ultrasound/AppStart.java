/*
 * Runs the app start end to end and prints each stage instead of asserting. It first applies
 * PassingDevice.setUp, then finds the launcher activity from the package manager's launch intent
 * and builds it as SelfTestActivity. It presses OK and builds MyActivity from the intent that
 * click started, then tears it down. The self-test text and SystemUtil.appState after each stage
 * go to standard out.
 */
package org.solrolor.ultrasound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garvavo.ultrasound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on the Robolectric host (see README): launches the manifest's launcher activity
 * on a device that passes the self-test, prints its text, presses OK and starts MyActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so the self-test's checks see the passing screen,
        // memory and storage.
        PassingDevice.setUp();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // The launcher is read from the manifest rather than named, so the cast below throws
        // ClassCastException if the launcher is not SelfTestActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        SelfTestActivity selfTest = (SelfTestActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(launcher.getSimpleName() + ":");
        System.out.println(((TextView) selfTest.findViewById(R.id.txtInfo)).getText());

        selfTest.findViewById(R.id.btnOk).performClick();
        // Clicking OK only records the start intent on the shadow; MyActivity is created only when
        // it is built from that intent.
        Intent main = shadowOf(selfTest).getNextStartedActivity();
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, main).setup();
        System.out.println("OK pressed: " + main.getComponent().getShortClassName() + " created and resumed, appState "
                + SystemUtil.appState);
        // Running the full lifecycle shows the appState that destroy leaves behind.
        controller.pause().stop().destroy();
        System.out.println("MyActivity destroyed, appState " + SystemUtil.appState);
    }
}
