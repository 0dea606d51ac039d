/*
 * Startup screen that checks the device against hardware minimums before opening MyActivity. The
 * shared static SystemUtil.appState decides the path: 0 or 100 runs the check and sets 100, 200
 * goes straight on, and any other value does nothing further, so no layout is set. The check needs
 * a screen of at least 4.6 inches, a resolution of at least 1024×720 in either orientation, RAM of
 * at least 2048 and storage of at least 10000 as SystemUtil reports them. If every check passes
 * and the "ShowSelftest" preference is false, the main screen opens at once; otherwise the results
 * wait for the OK button.
 */
package org.solrolor.ultrasound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.garvavo.ultrasound.R;

public class SelfTestActivity extends AppCompatActivity {
    /**
     * True only when the screen size, resolution, RAM and storage checks all pass; the Android
     * version is never checked.
     */
    protected boolean m_bCheckOk = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State 0, or 100 when this screen is recreated, runs the check and moves to 100; state
        // 200 goes straight to the main screen.
        if(SystemUtil.appState == 0 || SystemUtil.appState == 100) {
            // On API 35 and later, the decor view is padded by the system-bar and cutout insets,
            // and the insets are returned as consumed so child views do not apply them again.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                View mainView = getWindow().getDecorView();
                ViewCompat.setOnApplyWindowInsetsListener(mainView, (view, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
            }
            SystemUtil.appState = 100;
            setContentView(R.layout.activity_self_test);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to true, so the results screen is shown unless the preference has been
            // stored as false.
            SystemUtil.isSelftestShown = sharedPreferences.getBoolean("ShowSelftest", true);

            TextView txtInfo= findViewById(R.id.txtInfo);

            float nScreenSize = SystemUtil.getScreenSizeInInch(this);
            boolean bScreenSizeOk = nScreenSize >= 4.6;

            int nWidth = SystemUtil.getScreenWidth(this);
            int nHeight = SystemUtil.getScreenHeight(this);
            // Either orientation passes: 720×1280 passes through the second clause, while 800×800
            // fails both.
            boolean bResolutionOk = (nWidth >= 1024 && nHeight >= 720) || (nHeight >= 1024 && nWidth >= 720);

            int nRAMSize = SystemUtil.getRAmSize(this);
            boolean bRamOk = nRAMSize >= 2048;

            int nStorageSize = SystemUtil.getStorageSize(this);
            boolean bStorageOk = nStorageSize >= 10000;

            String androidVer = android.os.Build.VERSION.RELEASE;

            StringBuilder infoString = new StringBuilder();
            String succeedString = getString(R.string.success);
            String failedString = getString(R.string.fail);

            infoString.append(String.format(getString(R.string.screen_size) + ":  %.1f %s\t\t", nScreenSize, getString(R.string.inches)));
            infoString.append(bScreenSizeOk ? succeedString: failedString).append("\r\n");

            infoString.append(String.format(getString(R.string.screen_res) + ":  %d x %d\t\t", nWidth, nHeight));
            infoString.append(bResolutionOk ? succeedString: failedString).append("\r\n");

            // Dividing by 1000 gives the figure shown in G: 2048 shows as "2.0G", and storage of
            // 10000 shows as "10.0G".
            infoString.append(String.format(getString(R.string.ram_size) + ":  %.1fG\t\t", nRAMSize / 1000.0));
            infoString.append(bRamOk ? succeedString: failedString).append("\r\n");

            infoString.append(String.format(getString(R.string.storage_size) + ":  %.1fG\t\t", nStorageSize / 1000.0));
            infoString.append(bStorageOk ? succeedString: failedString).append("\r\n");

            // The Android version is always marked as a success.
            infoString.append(String.format(getString(R.string.android_ver) + ":  %s\t\t", androidVer));
            infoString.append(succeedString).append("\r\n");

            m_bCheckOk = bScreenSizeOk && bResolutionOk && bRamOk && bStorageOk;

            txtInfo.setText(infoString.toString());

            if(m_bCheckOk && !SystemUtil.isSelftestShown) {
                startMain();
                finish();
            }
            else {
                Button btnOk = findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A failed check makes OK close the screen without starting the main
                        // screen.
                        if(m_bCheckOk)
                            startMain();
                        finish();
                    }
                });
            }
        }
        else if(SystemUtil.appState == 200) {
            startMain();
            finish();
        }
    }

    /**
     * Starts MyActivity with FLAG_ACTIVITY_NEW_TASK; callers here finish this activity right
     * afterwards.
     */
    public void startMain() {
        // Launch main program UI
        Intent mainIntent = new Intent(this, MyActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }
}
