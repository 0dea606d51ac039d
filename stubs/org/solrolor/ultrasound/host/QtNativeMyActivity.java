// Stand-in for the Qt native program's side of MyActivity.OnMouseRelative, as a Robolectric shadow
// (listed in robolectric.properties). It keeps and logs the last relative move, where a run or a
// test reads it; as MyActivity's shadow it is also Robolectric's ShadowActivity.
package org.solrolor.ultrasound.host;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.solrolor.ultrasound.MyActivity;

@Implements(MyActivity.class)
public class QtNativeMyActivity extends ShadowActivity {
    public static volatile float[] lastMouseRelative;

    @Implementation
    protected static void OnMouseRelative(float x, float y) {
        Log.i("QtNative", "OnMouseRelative " + x + " " + y);
        lastMouseRelative = new float[] {x, y};
    }
}
