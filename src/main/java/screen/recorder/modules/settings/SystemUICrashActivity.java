/*
 * Shows a prompt with two choices. The settings button opens the overlay-permission screen for the
 * package "com.android.systemui" and then closes this screen; "remind me later" just closes it.
 * createOverlayPermissionIntent uses the standard overlay-permission action unless isFlymeRom
 * matches the build display id, in which case it uses an explicit intent for that ROM's security
 * app. onDestroy detaches both click listeners.
 */
package screen.recorder.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import screen.recorder.R;
import screen.recorder.prefs.BuildPropReader;

public class SystemUICrashActivity extends AppCompatActivity {
    private Button settingsButton;
    private LinearLayout cancelLayout;

    /**
     * Reads ro.build.display.id through BuildPropReader, with an empty default, and matches
     * "flyme" case-insensitively through the lowercase copy. For example, "Flyme 8.0" lowercases
     * to "flyme 8.0" and gives true. An empty value or any exception gives false.
     */
    private boolean isFlymeRom() {
        String display = "";
        try {
            String romDisplay = BuildPropReader.getInstance().getProperty("ro.build.display.id", display);
            boolean flymeRom = false;
            if (!TextUtils.isEmpty(romDisplay)) {
                flymeRom = (romDisplay.contains("flyme") || romDisplay.toLowerCase().contains("flyme"));
            }
            return flymeRom;
        } catch (Exception e) {
            return false;
        }
    }

    private Intent createOverlayPermissionIntent(Context context, String pkgName) {
        // The "package:" URI points the settings screen at that one package's entry.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + pkgName));
        if (isFlymeRom()) {//魅族
            // Replaces the standard intent with an explicit component, passing the target package
            // as the "packageName" extra.
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", pkgName);
        }
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_recorder_systemui_crash_layout);
        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure to start the intent, such as no activity handling it, is caught and
                // logged, and the screen finishes either way.
                try {
                    startActivity(createOverlayPermissionIntent(getApplicationContext(), "com.android.systemui"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("sss", "exception ---> " + ex.toString());
                }
                finish();
            }
        });


        cancelLayout = (LinearLayout) findViewById(R.id.remind_me_later);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both listeners when the activity is destroyed.
        if (cancelLayout != null) {
            cancelLayout.setOnClickListener(null);
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(null);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
