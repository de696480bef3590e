/*
 * Screen for choosing a live-streaming platform. Tapping the YouTube choice opens the YouTube
 * login screen when every permission in PermissionHelper.ALL_PERMISSIONS is held; otherwise it
 * shows a bottom sheet explaining the need and, from its button, either requests the permissions
 * or opens the permission-settings dialog. Permission results pass through
 * onRequestPermissionsResult to PermissionHelper, with this activity as the callback target, and
 * are handled for request code 3. A stored "pref_living_key" flag, set after a denial with
 * rationale, picks between the two button paths. Analytics events mark each step.
 */
package screen.recorder.modules.live.platforms;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.List;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeLoginActivity;
import screen.recorder.utils.PermissionHelper;

public class SelectPlatformsActivity extends Activity implements View.OnClickListener, PermissionHelper.PermissionCallbacks {

    /**
     * Built lazily on the first missing-permission tap, reused on later taps, and dismissed and
     * cleared in onDestroy.
     */
    private AlertDialog permissionDialog;
    private ImageView youtubeButton;
    private ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scree_recorder_live_platform_select);
        youtubeButton = findViewById(R.id.screen_recorder_live_choice_youtube);
        youtubeButton.setOnClickListener(this);
        closeButton = findViewById(R.id.screen_recorder_close);
        closeButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listeners drops the views' references to this activity.
        if (youtubeButton != null)
            youtubeButton.setOnClickListener(null);
        youtubeButton = null;
        if (closeButton != null)
            closeButton.setOnClickListener(null);
        closeButton = null;
        if (permissionDialog != null) {
            permissionDialog.setOnKeyListener(null);
            // A sheet still showing would leak its window with this activity.
            permissionDialog.dismiss();
        }
        permissionDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Each YouTube branch ends in its own break, so it never falls through into the close
        // case.
        switch (v.getId()) {
            case R.id.screen_recorder_live_choice_youtube:
                AnalyticsLogger.logEvent(getApplicationContext(), "live_choice_youtube_click");
                if (PermissionHelper.hasAllPermissions(this, PermissionHelper.ALL_PERMISSIONS)) {
                    startYoutubeLogin();
                    break;
                } else {
                    showPermissionDialog();
                    break;
                }
            case R.id.screen_recorder_close:
                AnalyticsLogger.logEvent(getApplicationContext(), "live_choice_youtube_close");
                finish();
                break;
        }
    }

    private void startYoutubeLogin() {
        Intent intent = new Intent();
        intent.setClass(SelectPlatformsActivity.this, YoutubeLoginActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so leaving the login screen does not come back here.
        finish();
    }

    private void showPermissionDialog() {
        // The sheet is built only once; later calls just show it again and log the request event.
        if (permissionDialog == null) {
            View view = View.inflate(getApplicationContext(), R.layout.screen_recorder_permission_request_layout, null);
            // If inflation yields null, nothing is shown and the field stays null, so the next tap
            // tries again.
            if (view == null) return;
            TextView title = view.findViewById(R.id.screen_recorder_permission_title);
            TextView content = view.findViewById(R.id.screen_recorder_permission_content);
            TextView button = view.findViewById(R.id.screen_recorder_permission_ok);

            title.setText(getString(R.string.sl_string_permission_info_title));
            content.setText(getString(R.string.sl_string_permission_content_title));
            button.setText(getString(R.string.sl_string_permission_request_button));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is closed first in both branches, before the settings dialog or
                    // system request appears.
                    permissionDialog.cancel();
                    // Defaults to false, so the first tap always goes to the system request; the
                    // cast expects getPref to return the stored Boolean.
                    boolean hasRefused = (Boolean) PrefsHelper.getPref(getApplicationContext(), "pref_living_key", false);
                    if (hasRefused) {
                        PermissionHelper.showPermissionDialog(SelectPlatformsActivity.this, getString(R.string.sl_string_permission_content_title));
                        AnalyticsLogger.logEvent(getApplicationContext(), "launch_setting_for_li");
                    } else {
                        // Request code 3 must match the checks in onPermissionsGranted and
                        // onPermissionsDenied, or the results are ignored.
                        PermissionHelper.requestPermissions(SelectPlatformsActivity.this, 3, PermissionHelper.ALL_PERMISSIONS);
                    }
                }
            });
            // The button listener above reads this field, which is assigned here before the sheet
            // can be shown or clicked.
            permissionDialog = PermissionHelper.createBottomDialog(this, view, R.style.RoundRectDialogThemeSlint);
            permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_back");
                    }
                    // Returning false only observes the back key and leaves it to the dialog's
                    // default handling.
                    return false;
                }
            });
        }
        permissionDialog.show();
        AnalyticsLogger.logEvent(getApplicationContext(),"permission_li_request");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper receives this activity as the target for its grant and deny callbacks.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // A grant may cover only part of the set. For example, if storage is granted but audio is
        // still refused, "permission_li_sd_got" is logged but the login screen is not opened,
        // because navigation needs all of ALL_PERMISSIONS.
        if (requestCode == 3) {
            if (PermissionHelper.hasAllPermissions(this, PermissionHelper.ALL_PERMISSIONS)) {
                startYoutubeLogin();
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_got");
            }
            // Each group is checked on its own, purely for analytics, whether or not navigation
            // happened.
            if (PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_sd_got");
            }
            if (PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.ACCOUNT_PERMISSIONS)) {
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_c_got");
            }
            if (PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS)) {
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_ra_got");
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (requestCode == 3) {
            // The flag is set only when a rationale should be shown for the denied list, and
            // nothing here clears it, so later button taps go to the settings dialog.
            if (PermissionHelper.shouldShowRationale(this, list)) {
                PrefsHelper.putPref(getApplicationContext(), "pref_living_key", true);
                PermissionHelper.showPermissionDialog(this, getString(R.string.sl_string_permission_content_title));
            }
            AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_refuse");
            // After the overall refusal event, each group still missing gets its own refusal
            // event.
            if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_sd_refuse");
            }
            if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.ACCOUNT_PERMISSIONS)) {
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_c_refuse");
            }
            if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS)) {
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_li_ra_refuse");
            }
        }
    }
}
