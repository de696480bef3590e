/*
 * Shows a panel of recording tools: a camera overlay switch, a microphone switch, a
 * hide-floating-window switch, a countdown picker and a "more" entry. onCreate registers with
 * EventBus and reads the recorder's recording state before initItems builds the rows, because that
 * state decides which rows appear and which analytics names are used. Each control saves its
 * choice through PrefsHelper and posts an EventBus event so other screens can refresh. Permission
 * requests use code 2 for the camera and 7 for the microphone. PermissionHelper sends their
 * results back to onPermissionsGranted and onPermissionsDenied, while the overlay settings screen
 * returns through onActivityResult with code 2.
 */
package screen.recorder.modules.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.utils.ToastMaker;
import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.camera.overlay.CameraWindowManager;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.play.constants.ConnectionFlags;
import screen.recorder.modules.event.RefreshCameraPreviewUI;
import screen.recorder.modules.event.RefreshCountDownNumUI;
import screen.recorder.modules.event.RefreshHideFloatWindowUI;
import screen.recorder.modules.event.RefreshRecordAudioUI;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.utils.DeviceUtils;
import screen.recorder.utils.PermissionHelper;

public class ToolsActivity extends Activity implements PermissionHelper.PermissionCallbacks {
    /**
     * Set once in onCreate from the recorder, before initItems reads it; a recording that starts
     * or stops later does not change the rows.
     */
    private boolean isRecording = false;
    private ImageView closeButton;
    private SwitchCompat cameraSwitch;
    private SwitchCompat audioSwitch;
    private SwitchCompat hideFloatSwitch;
    private TextView countDownText;
    /**
     * Created lazily, reused each time the countdown row is tapped, and dismissed and cleared in
     * onDestroy.
     */
    private Dialog countDownDialog;


    /**
     * After onDestroy clears the field, a later call would build a new dialog with the same style.
     */
    private Dialog getCountDownDialog() {
        if (countDownDialog == null) {
            countDownDialog = new Dialog(this, R.style.dialog);
        }
        return countDownDialog;
    }

    /**
     * Every tool row uses the same child ids (ivStatus, tvContent, swAction), so each lookup runs
     * on that row's view instead of the activity.
     */
    private void initItems() {
        closeButton = findViewById(R.id.ivCloseRecorder);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolsActivity.this.finish();
            }
        });

        RelativeLayout cameraTool = findViewById(R.id.is_enable_camera_key);
        ImageView cameraImageView = cameraTool.findViewById(R.id.ivStatus);
        cameraImageView.setImageResource(R.drawable.camera_icon_floataction);
        TextView cameraTextView = cameraTool.findViewById(R.id.tvContent);
        cameraTextView.setText(getString(R.string.is_enable_camera));
        cameraSwitch = cameraTool.findViewById(R.id.swAction);
        cameraSwitch.setVisibility(View.VISIBLE);

        // The switch starts checked only when the overlay is visible and both overlay and camera
        // permissions are granted. This runs before the listener is attached, so it does not show
        // the overlay or log analytics.
        if (CameraWindowManager.getInstance(this.getApplicationContext()).isShowing() && PermissionHelper.hasOverlayPermission(this.getApplicationContext()) && PermissionHelper.hasAllPermissions(getApplicationContext(), Manifest.permission.CAMERA)) {
            cameraSwitch.setChecked(true);
        }

        cameraSwitch.
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on without a permission resets it and returns. Resetting the
                // switch runs this listener again with isChecked false, so the dismiss and logging
                // steps below run for that second call.
                if (isChecked) {
                    if (!PermissionHelper.hasOverlayPermission(getApplicationContext())) {
                        cameraSwitch.setChecked(false);
                        requestOverlayPermission();
                        return;
                    } else if (!PermissionHelper.hasAllPermissions(getApplicationContext(), Manifest.permission.CAMERA)) {
                        cameraSwitch.setChecked(false);
                        // onPermissionsDenied sets this flag when the system says a rationale
                        // should be shown. After that, taps open the explanation dialog instead of
                        // asking the system again.
                        boolean deniedBefore = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_camera_key", false);
                        if (deniedBefore) {
                            PermissionHelper.showPermissionDialog(ToolsActivity.this, getString(R.string.camera_permission_required_text));
                            AnalyticsLogger.logEvent(getApplicationContext(), "launch_setting_for_camera");
                        } else {
                            // Code 2 sends the result to the camera branch of onPermissionsGranted
                            // and onPermissionsDenied.
                            PermissionHelper.requestPermissions(ToolsActivity.this, 2, Manifest.permission.CAMERA);
                            AnalyticsLogger.logEvent(getApplicationContext(), "permission_camera_request");
                        }
                        return;
                    }
                }
                if (isChecked) {
                    CameraWindowManager.getInstance(getApplicationContext()).show();
                } else {
                    CameraWindowManager.getInstance(getApplicationContext()).dismiss();
                }
                Bundle data = new Bundle();
                data.putBoolean("is_open_camera",isChecked);
                // The event name depends on the recording state captured at creation, not the
                // current one.
                if (isRecording) {
                    AnalyticsLogger.logEventWithParams(getApplicationContext(),"tools_inrec_camera_open",data);
                } else {
                    AnalyticsLogger.logEventWithParams(getApplicationContext(),"switch_tools_camera",data);
                }
                // Posted after both turning on and turning off, so subscribers read the overlay's
                // new state.
                EventBus.getDefault().post(new ConnectionFlags());
            }
        });

        RelativeLayout audioTool = findViewById(R.id.pref_enable_audio_key);
        ImageView audioImageView = audioTool.findViewById(R.id.ivStatus);
        audioImageView.setImageResource(R.drawable.audio_icon);
        TextView audioTextView = audioTool.findViewById(R.id.tvContent);
        audioTextView.setText(getString(R.string.tv_recorder_audio));
        audioSwitch = audioTool.findViewById(R.id.swAction);

        // Brings the saved audio choice in line with the permission. Without mic permission it is
        // forced off. With permission and nothing saved, it defaults on; for example, on a first
        // run with permission already granted it saves true and the switch starts checked.
        // Otherwise the saved choice is kept.
        if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS)) {
            PrefsHelper.putPref(getApplicationContext(), "pref_enable_audio_key", false);
        }else if(!PrefsHelper.hasPref(getApplicationContext(),"pref_enable_audio_key")) {
            PrefsHelper.putPref(getApplicationContext(),"pref_enable_audio_key", true);
        }

        // Set before the listener is attached, so opening the screen does not change the
        // recorder's mute state.
        audioSwitch.setChecked((boolean)PrefsHelper.getPref(getApplicationContext(),"pref_enable_audio_key",false));
        audioSwitch.setVisibility(View.VISIBLE);

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Follows the camera pattern: pref_mic_key marks an earlier denial that needs a
                // rationale, and code 7 sends the result to the audio branches.
                if (isChecked && !PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS)) {
                    audioSwitch.setChecked(false);
                    boolean deniedBefore = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_mic_key", false);
                    if (deniedBefore) {
                        PermissionHelper.showPermissionDialog(ToolsActivity.this, getString(R.string.mic_permission_requried_text));
                    } else {
                        PermissionHelper.requestPermissions(ToolsActivity.this, 7, PermissionHelper.AUDIO_PERMISSIONS);
                    }
                    return;
                }
                // Mute is the inverse of the switch. The choice is saved right after so the next
                // recording and the next opening of this screen agree.
                CaptureScreenRecorder.getInstance(getApplicationContext()).setMicMuted(!isChecked);
                PrefsHelper.putPref(getApplicationContext(), "pref_enable_audio_key", isChecked
                );
                Bundle data = new Bundle();
                data.putBoolean("is_open_audio",isChecked);
                if (isRecording) {
                    AnalyticsLogger.logEventWithParams(getApplicationContext(),"tools_inrec_audio_open",data);
                } else {
                    AnalyticsLogger.logEventWithParams(getApplicationContext(),"switch_tools_audio",data);
                }
                EventBus.getDefault().post(new RefreshRecordAudioUI());
            }
        });

        RelativeLayout hideFloatTool = findViewById(R.id.pref_hide_suspension_key);
        // During a recording the hide-float, countdown and "more" rows are hidden; only the camera
        // and audio switches stay.
        if (isRecording) {
            hideFloatTool.setVisibility(View.GONE);
        } else {
            hideFloatTool.setVisibility(View.VISIBLE);
        }
        ImageView hideFloatImageView = hideFloatTool.findViewById(R.id.ivStatus);
        hideFloatImageView.setImageResource(R.drawable.popup_hide_detail);
        TextView hideFloatTextView = hideFloatTool.findViewById(R.id.tvContent);
        hideFloatTextView.setText(getString(R.string.hide_suspension_title));
        hideFloatSwitch = hideFloatTool.findViewById(R.id.swAction);
        hideFloatSwitch.setChecked((boolean)PrefsHelper.getPref(getApplicationContext()
                ,"pref_hide_suspension_key",false));
        hideFloatSwitch.setVisibility(View.VISIBLE);
        hideFloatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved before the event is posted, so subscribers that read the
                // pref see the new value.
                PrefsHelper.putPref(getApplicationContext(), "pref_hide_suspension_key", isChecked);
                Bundle data = new Bundle();
                data.putBoolean("is_open_hide_float",isChecked);
                AnalyticsLogger.logEventWithParams(getApplicationContext(),"switch_tools_hide_float",data);
                EventBus.getDefault().post(new RefreshHideFloatWindowUI());
            }
        });


        RelativeLayout countDown = findViewById(R.id.pref_count_down_key);
        if (isRecording) {
            countDown.setVisibility(View.GONE);
        } else {
            countDown.setVisibility(View.VISIBLE);
        }
        ImageView countDownImageView = countDown.findViewById(R.id.ivStatus);
        countDownImageView.setImageResource(R.drawable.countdown_icon);
        TextView countDownTextView = countDown.findViewById(R.id.tvContent);
        countDownTextView.setText(getString(R.string.count_down));
        countDownText = countDown.findViewById(R.id.swContent);
        // Seconds default to 3, and 0 means no countdown, shown as the dont_show text. For
        // example, a stored 5 is shown as "5s".
        int seconds = (int) PrefsHelper.getPref(getApplicationContext(),
                "pref_count_down_key", 3);
        String label = seconds == 0 ? getResources().getString(R.string.dont_show) :
                String.valueOf(seconds) + "s";
        countDownText.setText(label);
        countDownText.setVisibility(View.VISIBLE);
        countDown.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logEvent(getApplicationContext(),"click_tools_count_down");
                showCountDownDialog();
            }
        });

        // The "more" row has no switch; a tap opens MainActivity on its settings page and closes
        // this panel.
        RelativeLayout more = findViewById(R.id.tools_more);
        if (isRecording) {
            more.setVisibility(View.GONE);
        } else {
            more.setVisibility(View.VISIBLE);
        }
        ImageView moreImageView = more.findViewById(R.id.ivStatus);
        moreImageView.setImageResource(R.drawable.more_tool);
        TextView moreTextView = more.findViewById(R.id.tvContent);
        moreTextView.setText(getString(R.string.more));
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logEvent(getApplicationContext(), "click_tools_more");
                Intent intent = new Intent();
                intent.setClass(ToolsActivity.this, MainActivity.class);
                intent.putExtra("launch_sub",true);
                intent.putExtra("selected_setting",true);
                // The launch_sub, selected_setting and start_mode extras are read by MainActivity;
                // their keys must match what it expects.
                intent.putExtra("start_mode", 1);
                startActivity(intent);
                ToolsActivity.this.finish();
            }
        });

    }

    /**
     * open the overlay permission setting activity
     */
    private void requestOverlayPermission() {
        // Opens the system overlay-permission screen for this package with request code 2, which
        // onActivityResult handles. On MIUI or Flyme a guide layout is shown as a long toast
        // across the top of the screen. If the launch throws, it falls back to the app details
        // settings with the same code; if that also throws, nothing opens and only a stack trace
        // is printed.
        try {
            Intent intent = new Intent(
                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivityForResult(intent,2);

            if (DeviceUtils.isMiui() || DeviceUtils.isFlyme()) {
                View contentView = View.inflate(getApplicationContext(),
                        R.layout.toast_item_settings_guide, null);
                if (contentView == null) {
                    return;
                }
                Toast toast = ToastMaker.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                toast.setView(contentView);
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.show();
            }

        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                startActivityForResult(intent,2);

            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
    }

    private void registerEventBus() {
        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    /**
     * Replaces all window flags with dim-behind at 30%, sets a fixed width from resources, wraps
     * the height and centers the dialog. A null dialog is ignored.
     */
    private void setDialogLayout(Dialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wl.dimAmount = 0.3f;

            wl.width = getResources().getDimensionPixelSize(R.dimen.dialog_window_width);
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wl.gravity = Gravity.CENTER;

            window.setAttributes(wl);
        }
    }

    private void showCountDownDialog() {

        // A fresh content view is inflated on every show and set on the reused dialog, so the
        // listeners below attach to the new views.
        View contentView = View.inflate(getApplicationContext(),
                R.layout.countdown_time_dialog, null);
        if (contentView == null) {
            return;
        }

        final Dialog dialog = getCountDownDialog();
        dialog.setContentView(contentView);
        setDialogLayout(dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        RadioGroup radioGroup = contentView.findViewById(R.id.rg_countdown_time);

        // The saved value is the child index in the radio group, matching the mapping below: 0
        // means off, 1 means 3s, 2 means 5s and 3 means 10s. The default 1 matches the default of
        // 3 seconds. The button is checked before the listener is attached, so restoring it writes
        // nothing, and an index with no child leaves nothing checked.
        int prevIdx = (int)PrefsHelper.getPref(getApplicationContext(),"pref_count_down_selected_item_key",
                1);
        RadioButton selectedItem = (RadioButton) radioGroup.getChildAt(prevIdx);
        if (selectedItem != null) {
            selectedItem.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id that is not listed keeps the defaults of 3 seconds and index 1. For
                // example, tapping btn_countdown_10 saves 10 and index 3, and the row shows "10s".
                int itemId = group.getCheckedRadioButtonId();
                int selectedItem = 1;
                int countDownValue = 3;
                switch (itemId) {
                    case R.id.btn_countdown_3:
                        countDownValue = 3;
                        selectedItem = 1;
                        break;
                    case R.id.btn_countdown_5:
                        countDownValue = 5;
                        selectedItem = 2;
                        break;
                    case R.id.btn_countdown_10:
                        countDownValue = 10;
                        selectedItem = 3;
                        break;
                    case R.id.btn_countdown_dont_show:
                        countDownValue = 0;
                        selectedItem = 0;
                        break;
                    default:
                        break;
                }
                // Updates the row's label right away, without reopening the screen.
                if (countDownText != null) {
                    if (countDownValue == 0) {
                        countDownText.setText(getResources().getString(R.string.dont_show));
                    } else {
                        countDownText.setText(String.valueOf(countDownValue)
                                + "s");
                    }

                }

                // The index and the seconds are saved together: this dialog restores its selection
                // from the index, and initItems builds the row label from the seconds.
                PrefsHelper.putPref(getApplicationContext(), "pref_count_down_selected_item_key", selectedItem);
                PrefsHelper.putPref(getApplicationContext(), "pref_count_down_key", countDownValue);
                EventBus.getDefault().post(new RefreshCountDownNumUI());
            }
        });

        View closeDialog = contentView.findViewById(R.id.ivCloseDialog);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    private void unregisterEventBus() {
        // Checked first so that unregistering a subscriber that was never registered does not
        // throw.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(ToolsActivity.this);
        }
    }

    /**
     * Runs on the main thread and keeps the camera switch matched to the overlay's real
     * visibility. When the state changes, the switch listener runs too, so its show or dismiss and
     * its logging follow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshCameraPreviewUI(final RefreshCameraPreviewUI event) {
        if (cameraSwitch != null) {
            if (CameraWindowManager.getInstance(getApplicationContext()).isShowing()) {
                cameraSwitch.setChecked(true);
            } else {
                cameraSwitch.setChecked(false);
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 2:
                if (PermissionHelper.hasAllPermissions(getApplicationContext(), Manifest.permission.CAMERA)) {
                    if (cameraSwitch != null) {
                        cameraSwitch.setChecked(true);
                    }
                }
                break;

            case 7:
                if (audioSwitch != null) {
                    audioSwitch.setChecked(true);
                }
                ToastMaker.makeText(this, getString(R.string.succeed_mic_permission), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 2:
                if (PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefsHelper.putPref(getApplicationContext(), "pref_camera_key", true);
                    PermissionHelper.showPermissionDialog(this, getString(R.string.camera_permission_required_text));
                }
                AnalyticsLogger.logEvent(getApplicationContext(), "permission_camera_refuse");
                break;

            case 7:
                if (PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefsHelper.putPref(getApplicationContext(), "pref_mic_key", true);
                    PermissionHelper.showPermissionDialog(this, getString(R.string.mic_permission_requried_text));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 ||
                requestCode == 2) {
            boolean hasPermission = PermissionHelper.hasOverlayPermission(getApplicationContext());
            if (hasPermission) {
                FloatManager.getInstance(getApplicationContext()).show();
                AnalyticsLogger.logEvent(getApplicationContext(), "overlay_perm_setting_got");

            } else {
                ToastMaker.makeText(getApplicationContext(),
                        getString(R.string.request_overlay_permission), Toast.LENGTH_SHORT).show();
            }
            if (!PermissionHelper.isAutoStartAllowed(getApplicationContext())) {
                ToastMaker.makeText(getApplicationContext(),
                        getString(R.string.toast_limit_recorder), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        registerEventBus();
        isRecording = CaptureScreenRecorder.getInstance(getApplicationContext()).isRecording();
        initItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        if (cameraSwitch != null) {
            cameraSwitch.setOnCheckedChangeListener(null);
        }

        if (audioSwitch != null) {
            audioSwitch.setOnCheckedChangeListener(null);
        }

        if (hideFloatSwitch != null) {
            hideFloatSwitch.setOnCheckedChangeListener(null);
        }

        countDownDialog = null;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * This activity is passed as the PermissionCallbacks target, which is how onPermissionsGranted
     * and onPermissionsDenied receive codes 2 and 7.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forward results to PermissionHelper
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
