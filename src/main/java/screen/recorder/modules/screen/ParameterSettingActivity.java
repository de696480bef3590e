/*
 * Shows a resolution picker that cannot be dismissed with Back before a screen recording starts,
 * saves the chosen size to preferences, and then starts recording either through a countdown
 * overlay or directly. launch opens the activity in a new task; if that throws, launch takes the
 * same start path without the picker. finishOnStop is shared by the dialog callbacks and the
 * lifecycle. When true, leaving the activity still starts recording in onStop. It is set false
 * when billing is opened or when the dismiss listener has already started recording. 1080p is
 * saved only for premium users; other users are sent to the billing screen instead.
 */
package screen.recorder.modules.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.base.BaseActivity;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.utils.PermissionHelper;

public class ParameterSettingActivity extends BaseActivity {

    /**
     * When true, onStop starts recording and finishes; onCreate and onResume set it back to true.
     */
    private boolean finishOnStop = true;

    public static void launch(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, ParameterSettingActivity.class);
            // The flag is needed because the caller's context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Fallback skips the picker and keeps the saved resolution, using the same
            // overlay-permission choice as startCountDownOrRecord.
            if (PermissionHelper.hasOverlayPermission(context)) {
                FloatCountDownManager.getInstance(context).showCountDownView();
            } else {
                CaptureScreenRecorder.getInstance(context).startRecord();
            }
        }
    }

    /**
     * The finally block runs whether or not the billing screen opened. It posts a RecordingError
     * with reportErrorInfo false and finishes this activity, so no recording follows a trip to
     * billing.
     */
    private void openBilling() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, BillingActivity.class);
            intent.putExtra("extra_from", "resolution_1080p");
            intent.putExtra("extra_is_sub", PremiumManager.isPremium(getApplicationContext()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RecordingError event = new RecordingError();
            event.setReportErrorInfo(false);
            EventBus.getDefault().post(event);
            finish();
        }
    }

    private void showResolutionDialog() {
        View dialogView = View.inflate(getApplicationContext(), R.layout.dlg_resolution_select, null);
        // If the layout or the dialog cannot be built, recording starts right away with whatever
        // resolution was saved before.
        if (dialogView == null) {
            startCountDownOrRecord(getApplicationContext());
            return;
        }
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this, R.style.AppPanelDialogTheme);
        dlgBuilder.setView(dialogView);
        final AlertDialog dialog = dlgBuilder.create();
        if (dialog == null) {
            startCountDownOrRecord(getApplicationContext());
            return;
        }
        dialog.setCanceledOnTouchOutside(false);
        dialogView.findViewById(R.id.btn_try_for_free).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logEvent(getApplicationContext(), "click_day_once_try_free");
                if (!PremiumManager.isPremium(getApplicationContext())) {
                    // Cleared before openBilling so the onStop caused by finishing does not also
                    // start a recording.
                    finishOnStop = false;
                    openBilling();
                } else {
                    dialog.dismiss();
                }
            }
        });
        final RadioGroup group = dialogView.findViewById(R.id.rg_resolution);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Defaults (item 1, 720x1280) are saved when the checked id matches none of the
                // listed buttons.
                boolean saved = true;
                int selectedItem = 1;
                int width = 720;
                int height = 1280;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb1080p:
                        AnalyticsLogger.logEvent(getApplicationContext(), "click_day_once_1080p");
                        boolean isPremium = PremiumManager.isPremium(getApplicationContext());
                        if (isPremium) {
                            selectedItem = 0;
                            width = 1080;
                            height = 1920;
                        } else {
                            finishOnStop = false;
                            openBilling();
                            saved = false;
                        }
                        break;
                    case R.id.rb540p:
                        selectedItem = 2;
                        width = 540;
                        height = 960;
                        break;
                    case R.id.rb480p:
                        selectedItem = 3;
                        width = 480;
                        height = 854;
                        break;
                    case R.id.rb360p:
                        selectedItem = 4;
                        width = 360;
                        height = 640;
                        break;
                    case R.id.rb240p:
                        selectedItem = 5;
                        width = 240;
                        height = 320;
                        break;
                    default:
                        break;
                }
                // A non-premium 1080p pick writes nothing and leaves the dialog open, only
                // unchecking the group's first child.
                if (!saved) {
                    RadioButton firstButton = (RadioButton) group.getChildAt(0);
                    if (firstButton != null) {
                        firstButton.setChecked(false);
                    }
                } else {
                    // Example: choosing rb540p stores item 2, width 540 and height 960, then
                    // dismisses, which triggers recording.
                    PrefsHelper.putPref(getApplicationContext(), "pref_video_resolution_selected_item_key", selectedItem);
                    PrefsHelper.putPref(getApplicationContext(), "pref_video_resolution_width_key", width);
                    PrefsHelper.putPref(getApplicationContext(), "pref_video_resolution_height_key", height);
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Swallow the back key release so the dialog stays open
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // startCountDownOrRecord always returns false, so this clears finishOnStop and
                // onStop will not start recording a second time.
                finishOnStop = startCountDownOrRecord(getApplicationContext());
                // Detached so no later check change can write preferences or call dismiss again
                // after the dialog is gone.
                group.setOnCheckedChangeListener(null);
                finish();
            }
        });
        AnalyticsLogger.logEvent(getApplicationContext(), "show_day_once_resolution_dlg");
        try {
            if (!isFinishing())
                dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the countdown overlay when overlay permission is granted, otherwise starts the recorder
     * at once; the return value is fixed so callers can assign it to finishOnStop.
     */
    private boolean startCountDownOrRecord(Context context) {
        if (PermissionHelper.hasOverlayPermission(context)) {
            FloatCountDownManager.getInstance(context).showCountDownView();
        } else {
            CaptureScreenRecorder.getInstance(context).startRecord();
        }
        return false;
    }

    /**
     * Left empty so Back cannot close the activity and skip the picker.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnStop = true;
        // Called on the main thread, so the runnable executes immediately within onCreate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResolutionDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishOnStop = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covers the user leaving the screen without choosing: recording still starts with the
        // stored resolution.
        if (finishOnStop) {
            startCountDownOrRecord(getApplicationContext());
            finish();
        }
    }
}
