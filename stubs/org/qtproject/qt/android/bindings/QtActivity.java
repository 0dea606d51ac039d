// Stand-in for Qt for Android's host activity, which on a device starts the native (C++) program.
// Here it is a plain Activity, so the app's activities run under Robolectric.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
