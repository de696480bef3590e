/*
 * Runs the screen-recording permission flow. On creation it reads the record type. Where storage
 * permission (and, for type 0, audio permission) is missing, it takes the user through runtime
 * requests, explanatory dialogs and app settings before launching the system screen-capture
 * consent screen. Outcomes leave through the overridden finish(), which hands
 * CaptureScreenRecorder at most one result per instance: the capture intent on success, a cancel
 * otherwise. A home-key broadcast receiver and an EventBus subscription can end the flow early;
 * both are registered in onCreate and removed in onDestroy. The fields finishing, needShowResult
 * and startTime carry state between these callbacks.
 */
package screen.recorder.modules.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.modules.event.FinishPermissionPromptWindow;
import screen.recorder.modules.event.RefreshRecordAudioUI;
import screen.recorder.modules.settings.SystemUICrashActivity;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.ToastMaker;

public class ScreenRecordPermissionPromptActivity extends Activity implements PermissionHelper.PermissionCallbacks {
    /**
     * Request code for the system capture consent screen; onActivityResult matches it to pick up
     * the granted intent.
     */
    private final static int SCREEN_RECORD_PERMISSION_REQUEST = 1002;
    /**
     * A result under this request code makes onActivityResult check storage and audio permissions
     * again, since either may have changed meanwhile.
     */
    private final static int GOTO_PERMISSION_SETTINGS_REQUEST = 1001;
    /**
     * Filled only from a successful consent result; finishWithResult forwards it only when
     * resultCode is also RESULT_OK.
     */
    private Intent captureIntent = null;
    /**
     * Starts at 0, which equals RESULT_CANCELED, so finishing before any consent result reports a
     * cancel.
     */
    private int resultCode = 0;
    /**
     * Lets finishWithResult report only once, even when finish() is reached several times, for
     * example by the home-key receiver and then an EventBus event.
     */
    private boolean finishing = false;
    /**
     * Set when a capture request starts. If it stays 0, the elapsed time in handleSystemUiCrash is
     * the whole current epoch time, so the under-800 ms branch is skipped.
     */
    private long startTime = 0;
    /**
     * Read from the launching intent and passed through unchanged in the result's
     * "in_order_to_live" extra.
     */
    private boolean inOrderToLive = false;
    /**
     * Type 0 needs storage and audio permissions before capture, type 1 only storage; any other
     * value makes onCreate and onBackPressed do nothing.
     */
    private int recordType = 0;
    /**
     * True until the audio dialog has been shown once; after that, a further audio denial goes
     * straight to capture instead of showing the dialog again.
     */
    private boolean needShowResult = true;

    /**
     * Created lazily and reused on later shows; dismissed and dropped in onDestroy.
     */
    private AlertDialog audioDialog;
    private AlertDialog storageDialog;

    private void hideSuspensionIfNeeded() {
        // Recorder controllers are destroyed on every call; only the floating window's visibility
        // depends on the preference.
        CaptureScreenRecorder.getInstance(getApplicationContext()).destroyControllers();
        if ((Boolean) PrefsHelper.get(getApplicationContext(), "pref_hide_suspension_key", Boolean.FALSE)) {
            FloatManager.getInstance(getApplicationContext()).updateVisibility(true);
        }
    }

    // A projection that is still missing right after the request points to a crashed system UI.
    private void handleSystemUiCrash() {
        // Example: a request started at 1,000 ms and a destroy at 1,500 ms give 500, which passes
        // the check.
        long spentTime = System.currentTimeMillis() - startTime;
        if (spentTime < 800) {
            CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(getApplicationContext());
            if (recorder.isProjectionMissing()) {
                try {
                    // A failure to open the crash screen is only logged, and the floating-window
                    // handling below still runs.
                    startActivity(new Intent(ScreenRecordPermissionPromptActivity.this, SystemUICrashActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideSuspensionIfNeeded();
            }
        }
    }

    private void registerEventBus() {
        EventBus eventBus = EventBus.getDefault();
        // Checking first makes repeated registration calls harmless.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }
    private void unregisterEventBus() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * Kept as a field so the same instance can be unregistered in onDestroy.
     */
    private HomeKeyReceiver homeKeyReceiver;

    private void registerHomeKeyReceiver() {
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered in onCreate, so it stays active for the whole lifetime of the activity.
        registerReceiver(homeKeyReceiver, filter);
    }
    private void unregisterHomeKeyReceiver() {
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
    }

    private MediaProjectionManager projectionManager;

    /**
     * Treats a close-system-dialogs broadcast whose "reason" extra is "homekey" as leaving the
     * flow; other reasons are ignored.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                if (!TextUtils.isEmpty(reason) && "homekey".equals(reason)) {
                    hideSuspensionIfNeeded();
                    // Goes through the overridden finish(), so a cancel is reported unless a
                    // consent result has already arrived.
                    finish();
                }
            }
        }
    }

    private void requestScreenCapture() {
        try {
            // Recorded before the early return as well, so handleSystemUiCrash measures from the
            // latest attempt.
            startTime = System.currentTimeMillis();
            CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(getApplicationContext());
            // When a projection already exists, no consent is needed and the activity just
            // finishes; with resultCode still 0, that reports a cancel.
            if (!recorder.isProjectionMissing()) {
                finish();
                return;
            }
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            // This is a local variable, not the field; the field is filled only when the consent
            // result comes back.
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, SCREEN_RECORD_PERMISSION_REQUEST);
        } catch (Exception e) {
            // On failure the user sees a denial toast, but the activity stays open.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.screen_record_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkStoragePermission() {
        // Storage is checked before audio. Once either preference flag is set, the flow shows the
        // explanatory dialog instead of a runtime request.
        if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            if ((Boolean) PrefsHelper.get(getApplicationContext(), "pref_record_key", Boolean.FALSE)
                    || (Boolean) PrefsHelper.get(getApplicationContext(), "pref_sd_key", Boolean.FALSE)) {
                showStoragePermissionDialog();
            } else {
                AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_show");
                // Request code 6 marks storage requests in the permission callbacks.
                PermissionHelper.requestPermissions(this, 6, PermissionHelper.STORAGE_PERMISSIONS);
            }
        } else if (recordType != 0) {
            requestScreenCapture();
        } else {
            if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS)) {
                if ((Boolean) PrefsHelper.get(getApplicationContext(), "pref_record_key", Boolean.FALSE)
                        || (Boolean) PrefsHelper.get(getApplicationContext(), "pref_mic_key", Boolean.FALSE)) {
                    showAudioPermissionDialog();
                } else {
                    AnalyticsLogger.logEvent(getApplicationContext(), "audio_perm_whole_show");
                    // Request code 7 marks audio requests in the permission callbacks.
                    PermissionHelper.requestPermissions(this, 7, PermissionHelper.AUDIO_PERMISSIONS);
                }
            } else {
                requestScreenCapture();
            }
        }
    }

    private void finishWithResult() {
        // finish() may be reached several times; only the first pass reports.
        if (finishing) {
            return;
        }
        finishing = true;

        // Example: a refused consent leaves resultCode at 0 and captureIntent null, so
        // RESULT_CANCELED is sent with no data.
        if (resultCode == RESULT_OK && captureIntent != null) {
            sendResult(resultCode, captureIntent);
        } else {
            sendResult(RESULT_CANCELED, null);
        }
    }

    /**
     * The intent is not broadcast; it is handed straight to handlePermissionResult. The parameters shadow
     * the fields of the same names.
     */
    private void sendResult(int resultCode, Intent captureIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("screen.recorder.SCREEN_RECORD_PERMISSION");
        resultIntent.putExtra("data", captureIntent);
        resultIntent.putExtra("result_code", resultCode);
        resultIntent.putExtra("in_order_to_live", inOrderToLive);
        CaptureScreenRecorder.getInstance(getApplicationContext()).handlePermissionResult(getApplicationContext(), resultIntent);
    }

    private void showAudioPermissionDialog() {
        // The view and its listeners are built only once; later calls just show the existing
        // dialog.
        if (audioDialog == null) {
            View content = View.inflate(getApplicationContext(), R.layout.dialog_alert_confirm, null);
            if (content == null) {
                return;
            }
            ImageView keyIcon = content.findViewById(R.id.iv_key);
            keyIcon.setImageResource(R.mipmap.ic_dialog_audio_permission);

            TextView contentView = content.findViewById(R.id.tv_content);
            contentView.setText(getString(R.string.screen_record_question_audio_permission));
            TextView cancelButton = content.findViewById(R.id.btn_cancel);
            TextView goButton = content.findViewById(R.id.btn_go);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining audio does not end the flow; it moves on to the capture request.
                    audioDialog.dismiss();
                    AnalyticsLogger.logEvent(getApplicationContext(), "audio_perm_whole_cancle_noti_cancle");
                    requestScreenCapture();
                }
            });
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioDialog.dismiss();
                    AnalyticsLogger.logEvent(getApplicationContext(), "audio_perm_whole_cancle_noti_go");
                    // With either flag set, the user is sent to app settings instead of being
                    // asked again at runtime.
                    if ((Boolean) PrefsHelper.get(getApplicationContext(), "pref_record_key", Boolean.FALSE)
                            || (Boolean) PrefsHelper.get(getApplicationContext(), "pref_mic_key", Boolean.FALSE)) {
                        PermissionHelper.openAppSettings(ScreenRecordPermissionPromptActivity.this);
                    } else {
                        PermissionHelper.requestPermissions(ScreenRecordPermissionPromptActivity.this, 7, PermissionHelper.AUDIO_PERMISSIONS);
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_caution_style);
            builder.setView(content);
            audioDialog = builder.create();
            // Outside taps are ignored here, and the key listener below consumes Back key-ups, so
            // only the two buttons close the dialog.
            audioDialog.setCanceledOnTouchOutside(false);
            audioDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        audioDialog.show();

        // Cleared only after the dialog is shown, and reset to true in onDestroy.
        needShowResult = false;
        AnalyticsLogger.logEvent(getApplicationContext(), "audio_perm_whole_cancle_noti");
    }

    private void showStoragePermissionDialog() {
        if (storageDialog == null) {
            View content = View.inflate(getApplicationContext(), R.layout.dialog_alert_confirm, null);
            if (content == null) {
                return;
            }
            TextView contentView = content.findViewById(R.id.tv_content);
            contentView.setText(getString(R.string.main_record_storage_permission_tips));
            TextView cancelButton = content.findViewById(R.id.btn_cancel);
            TextView goButton = content.findViewById(R.id.btn_go);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageDialog.dismiss();
                    AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_cancle_noti_cancle");
                    // Without storage the flow ends: a toast appears, then finish() reports a
                    // cancel.
                    ToastMaker.makeText(getApplicationContext(), getString(R.string.tip_permission_denied), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageDialog.dismiss();
                    AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_cancle_noti_go");
                    if ((Boolean) PrefsHelper.get(getApplicationContext(), "pref_record_key", Boolean.FALSE)
                            || (Boolean) PrefsHelper.get(getApplicationContext(), "pref_sd_key", Boolean.FALSE)) {
                        PermissionHelper.openAppSettings(ScreenRecordPermissionPromptActivity.this);
                    } else {
                        PermissionHelper.requestPermissions(ScreenRecordPermissionPromptActivity.this, 6, PermissionHelper.STORAGE_PERMISSIONS);
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_caution_style);
            builder.setView(content);
            storageDialog = builder.create();
            storageDialog.setCanceledOnTouchOutside(false);
            storageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Unlike the audio dialog, this one is shown again on every storage denial, with no
        // once-only flag.
        storageDialog.show();
        AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_cancle_noti");
    }

    /**
     * EventBus delivers this event on the main thread, so it can finish the activity directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void FinishPermissionPromptWindow(FinishPermissionPromptWindow event) {
        hideSuspensionIfNeeded();
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 6: {
                // The flag is set only when PermissionHelper.shouldShowRationale returns true for
                // the denied permissions; checkStoragePermission and the dialog's Go button then
                // read it.
                if (PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefsHelper.put(getApplicationContext(), "pref_sd_key", Boolean.TRUE);
                    AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_never_ask");
                }

                AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_refuse");
                showStoragePermissionDialog();
                break;
            }
            case 7: {
                if (PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefsHelper.put(getApplicationContext(), "pref_mic_key", Boolean.TRUE);
                    AnalyticsLogger.logEvent(getApplicationContext(), "audio_perm_whole_never_ask");
                }

                // Every audio denial switches audio recording off in preferences.
                PrefsHelper.put(getApplicationContext(), "pref_enable_audio_key", Boolean.FALSE);
                AnalyticsLogger.logEvent(getApplicationContext(), "audio_perm_whole_cancle");
                // The first denial shows the dialog; once it has been shown, a later denial
                // proceeds to capture.
                if (needShowResult) {
                    showAudioPermissionDialog();
                } else {
                    requestScreenCapture();
                }
                break;
            }
        }
    }

    @Override
    public void finish() {
        // Reports the result first, then finishes for real, so every exit that calls finish()
        // reports once.
        finishWithResult();
        super.finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 6: {
                AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_got");
                // Re-running the check moves on to the audio check or straight to capture, now
                // that storage passes.
                checkStoragePermission();
                break;
            }
            case 7: {
                AnalyticsLogger.logEvent(getApplicationContext(), "audio_perm_whole_got");
                PrefsHelper.put(getApplicationContext(), "pref_enable_audio_key", Boolean.TRUE);
                // Other screens are told to refresh their audio controls.
                EventBus.getDefault().post(new RefreshRecordAudioUI());
                requestScreenCapture();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GOTO_PERMISSION_SETTINGS_REQUEST: {
                // Both are read fresh because the user may have changed either one in settings.
                boolean hasAudioPermission = PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS);
                boolean hasStoragePermission = PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS);
                if (!hasStoragePermission) {
                    ToastMaker.makeText(getApplicationContext(), getString(R.string.tip_permission_denied), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if (!hasAudioPermission) {
                        ToastMaker.makeText(getApplicationContext(), getString(R.string.screen_record_tip_denied_audio_permission), Toast.LENGTH_SHORT).show();
                    }
                    // The audio preference mirrors the current grant, so a missing audio
                    // permission turns audio off but still allows capture.
                    PrefsHelper.put(getApplicationContext(), "pref_enable_audio_key", hasAudioPermission);
                    if (hasAudioPermission) {
                        EventBus.getDefault().post(new RefreshRecordAudioUI());
                    }
                    requestScreenCapture();
                }
                break;
            }
            case SCREEN_RECORD_PERMISSION_REQUEST: {
                // A cancel or missing data leaves both fields as they were, so finishWithResult
                // reports a cancel unless an earlier consent succeeded.
                if (resultCode == RESULT_OK && data != null) {
                    this.captureIntent = data;
                    this.resultCode = resultCode;
                }
                // Sets RESULT_OK even when consent was refused; in that case the data passed is
                // the field, which is null if no consent has succeeded.
                setResult(RESULT_OK, captureIntent);
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the needed permissions are already held, Back is turned into a capture request;
        // otherwise the activity closes as usual.
        switch (recordType) {
            case 0: {
                if (PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_AUDIO_PERMISSIONS)) {
                    requestScreenCapture();
                } else {
                    super.onBackPressed();
                    Toast.makeText(getApplicationContext(), getString(R.string.in_order_to_live_tip_back), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                if (PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
                    requestScreenCapture();
                } else {
                    super.onBackPressed();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerHomeKeyReceiver();
        registerEventBus();

        Intent intent = getIntent();
        if (intent != null) {
            inOrderToLive = intent.getBooleanExtra("in_order_to_live", false);
            recordType = intent.getIntExtra("record_type", 0);
        }

        // This is called from onCreate on the main thread, so the runnable runs right away instead
        // of being posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnalyticsLogger.logEvent(getApplicationContext(), "click_start_capture");
                switch (recordType) {
                    case 0: {
                        // Type 0 needs both groups; any gap goes through checkStoragePermission,
                        // which handles storage first, then audio.
                        if (PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_AUDIO_PERMISSIONS)) {
                            requestScreenCapture();
                        } else {
                            checkStoragePermission();
                        }
                        break;
                    }
                    case 1: {
                        if (PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
                            requestScreenCapture();
                        } else {
                            checkStoragePermission();
                        }
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before the unregistering so it still sees the startTime of the last capture
        // request.
        handleSystemUiCrash();
        unregisterHomeKeyReceiver();
        unregisterEventBus();
        inOrderToLive = false;
        needShowResult = true;
        // Key listeners are cleared and both dialogs dismissed and dropped; needShowResult is
        // reset above.
        if (storageDialog != null) {
            storageDialog.setOnKeyListener(null);
            storageDialog.dismiss();
        }
        if (audioDialog != null) {
            audioDialog.setOnKeyListener(null);
            audioDialog.dismiss();
        }
        storageDialog = null;
        audioDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the raw results to PermissionHelper, with this activity as the callback target.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
