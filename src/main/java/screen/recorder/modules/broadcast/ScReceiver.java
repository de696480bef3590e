/*
 * Turns taps on the app's notifications into actions. Each broadcast is routed first by its action
 * string and then by the integer extra "notify_click_key", which defaults to -1 and so matches no
 * case. Taps on the screenshot notification open, share or delete the Picture carried in the
 * "picture" extra. Taps on the recording notification drive the CaptureScreenRecorder singleton
 * through start, pause, resume, stop and screenshot. Taps on the live notification end the YouTube
 * broadcast or toggle the chat, camera and tool overlays. Work goes through app-wide singletons,
 * other screens hear of changes through EventBus posts, and each notification branch ends by
 * collapsing the status bar unless a case returned early.
 */
package screen.recorder.modules.broadcast;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.Thirdparty.dialog.CustomSystemDialogManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.camera.overlay.CameraWindowManager;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.play.constants.ConnectionFlags;
import screen.recorder.play.constants.ConnectionState;
import screen.recorder.notification.RecorderNotification;
import screen.recorder.config.Logger;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.event.RefreshCameraPreviewUI;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.modules.main.PicturePreviewActivity;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.modules.screen.ToolsActivity;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

/**
 * Keeps no fields, so nothing carries over between broadcasts; every decision comes from the
 * incoming intent and from singleton state read at the moment it arrives.
 */
public class ScReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("CaptureScreenRecorder", "onReceive()   intent = " + intent);

        // A null intent falls through every branch, so the method only logs.
        if (intent != null) {
            String action = intent.getAction();
            // The picture extra is read for every action, though only the screenshot branch uses
            // it; it is null when the sender attached none.
            Picture picture = intent.getParcelableExtra("picture");
            // Event ids mean different things under different actions: 9 opens the tools screen on
            // the recording notification but ends the broadcast on the live one.
            int eventId = intent.getIntExtra("notify_click_key", -1);

            // shot picture notification
            if (TextUtils.equals(action, "screen.record.ACTION_CHECK_IN_SHOT_PICTURE")) {
                // Cases 4, 5 and 7 cancel notification id 1002, so the screenshot notification
                // disappears after check or delete but stays after share.
                final NotificationManager notificationManager = RecorderNotification.
                        getInstance(context).getNotificationManager();
                switch (eventId) {
                    case 4:
                        Logger.log("CaptureScreenRecorder", "EVENT_SHOT_NORMAL_CHECK");
                        // The file may have been deleted since the notification was posted. In
                        // that case only a toast is shown, but the notification is still cancelled
                        // and the check event is still logged.
                        if (FileUtils.isFileExists(picture.url)) {
                            Intent checkIntent = new Intent(context, PicturePreviewActivity.class);
                            checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // CLEAR_TOP, added on top of NEW_TASK, brings back an existing preview
                            // by clearing the activities above it; case 5 starts the preview
                            // without it.
                            checkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            checkIntent.putExtra("picture", picture);
                            context.startActivity(checkIntent);
                        } else {
                            String tip = context.getString(R.string.picture_not_exist);
                            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                        }
                        if (notificationManager != null) {
                            notificationManager.cancel(1002);
                        }
                        AnalyticsLogger.logEvent(context, "screenshot_notification_bar_check");
                        break;
                    case 5:
                        Logger.log("CaptureScreenRecorder", "EVENT_EXPEND_CHECK");
                        // Unlike case 4, this path skips the file existence check and logs no
                        // analytics event.
                        Intent checkIntent = new Intent(context, PicturePreviewActivity.class);
                        checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        checkIntent.putExtra("picture", picture);
                        context.startActivity(checkIntent);
                        if (notificationManager != null) {
                            notificationManager.cancel(1002);
                        }
                        break;
                    case 6:
                        Logger.log("CaptureScreenRecorder", "EVENT_EXPEND_SHARE");
                        AppUtils.shareImage(context, picture.url);
                        AnalyticsLogger.logEvent(context, "screenshot_notification_expend_share");
                        break;
                    case 7:
                        Logger.log("CaptureScreenRecorder", "EVENT_EXPEND_DELETE");
                        AppUtils.deletePicture(context, picture);
                        RecorderNotification.getInstance(context).getNotificationManager()
                                .cancel(1002);
                        // Posting RefreshMainPicturePage lets the main picture list drop the
                        // deleted item without this receiver holding a reference to that page.
                        EventBus.getDefault().post(new RefreshMainPicturePage());
                        AnalyticsLogger.logEvent(context, "screenshot_notification_expend_delete");
                        break;

                }
                // Runs for every event id in this branch, including unmatched ones, so the shade
                // closes even when no case ran.
                PermissionHelper.collapseStatusBar(context);
            }
            //screen recording notification
            else if (TextUtils.equals(action, "screen.record.ACTION_RECORDING_NOTIFICATION")) {
                switch (eventId) {
                    case 9:
                        Logger.log("CaptureScreenRecorder", "click EVENT_TOOLS");
                        try {
                            Intent toolsIntent = new Intent();
                            // The recording state is read once and used both for the extra passed
                            // to ToolsActivity and for choosing which analytics event to log, so
                            // the two always agree.
                            CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(context);
                            boolean isRecording = recorder.isRecording();
                            toolsIntent.setClass(context, ToolsActivity.class);
                            toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            toolsIntent.putExtra("extra_recording_state", isRecording);
                            context.startActivity(toolsIntent);
                            if (isRecording) {
                                AnalyticsLogger.logEvent(context, "notification_bar_inrec_tools");
                            } else {
                                AnalyticsLogger.logEvent(context, "notification_bar_tools");
                            }
                        } catch (Exception e) {
                            // A failure to start ToolsActivity is only printed; the status bar is
                            // still collapsed afterwards.
                            e.printStackTrace();
                        }
                        break;
                    case 0:
                        // Starting needs mounted external storage with more than 50 MiB free. The
                        // free size is divided by 1024*1024 using integer division, so both
                        // 52,428,800 and 53,000,000 bytes come out as 50 and are refused. These
                        // storage and live checks run before the recorder is asked anything, so
                        // they also block pause and resume while a recording is active.
                        Logger.log("CaptureScreenRecorder", "click EVENT_START_OR_PAUSE_RECORDING");
                        //judge storage size > 50MB
                        if (!FileUtils.isExternalStorageMounted()
                                || FileUtils.getAvailableExternalSize() / (1024 * 1024)
                                <= 50) {
                            // Returning here skips the collapseStatusBar call at the end of the
                            // branch, so the status bar stays expanded.
                            CaptureScreenRecorder.getInstance(context)
                                    .showStorageLowDialog(context);
                            return;

                        } else {
                            //judge if in living
                            if (YoutubeManager.getInstance(context).isLive()
                                    || YoutubeManager.getInstance(context).isCreated()) {
                                // Recording is refused while a YouTube broadcast is live or has
                                // only been created.
                                Toast.makeText(context, context.getString(R.string.video_stop_live)
                                        , Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(context);
                                if (!recorder.isRecording()) {
                                    Logger.log("CaptureScreenRecorder", "click start recording...");
                                    // The float window is hidden, the source is marked as not the
                                    // float ball and the type is set to 0 before
                                    // prepareScreenRecord, so the recorder already holds these
                                    // values when preparation starts.
                                    FloatManager.getInstance(context).updateVisibility(false);
                                    recorder.setFromFloatBall(false);
                                    // record type 0: video
                                    recorder.setRecordType(0);
                                    recorder.prepareScreenRecord();
                                    AnalyticsLogger.logEvent(context, "notification_bar_record_start");

                                } else {
                                    Logger.log("CaptureScreenRecorder", "click pause recording...");
                                    // One button toggles between pause and resume, and both
                                    // directions log the same pause event.
                                    if (recorder.isPaused()) {
                                        recorder.resumeRecord();
                                    } else {
                                        recorder.pauseRecord();
                                    }
                                    AnalyticsLogger.logEvent(context, "notification_bar_record_pause");

                                }
                            }
                        }

                        break;
                    case 1:
                        Logger.log("CaptureScreenRecorder", "click EVENT_STOP_OR_MAIN_RECORDING");
                        // The same button stops an active recording or, when idle, opens
                        // MainActivity with start_mode 1 and launch_sub set.
                        if (CaptureScreenRecorder.getInstance(context).isRecording()) {
                            Logger.log("CaptureScreenRecorder", "click stop recording...");
                            CaptureScreenRecorder.getInstance(context).stopRecord();
                            AnalyticsLogger.logEvent(context, "notification_bar_record_finish");

                        } else {
                            Logger.log("CaptureScreenRecorder", "click open app...");
                            try {
                                Intent mainIntent = new Intent();
                                mainIntent.setClass(context, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                mainIntent.putExtra("start_mode", 1);
                                mainIntent.putExtra("launch_sub", true);
                                context.startActivity(mainIntent);
                                AnalyticsLogger.logEvent(context, "notification_bar_settings");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 2:
                        Logger.log("CaptureScreenRecorder", "click EVENT_SCREEN_SHOT");
                        // The source flag is set before either branch, so it applies whether the
                        // shot comes from the running session or from a new prepare with type 1.
                        CaptureScreenRecorder.getInstance(context).setFromFloatBall(false);
                        //judge if is recording
                        if (CaptureScreenRecorder.getInstance(context).isRecording()) {
                            FloatManager.getInstance(context).updateVisibility(false);
                            // While recording, the shot is taken from the active session with no
                            // storage check at all.
                            CaptureScreenRecorder.getInstance(context).startScreenShot();

                        } else {
                            //judge sdcard
                            if (!FileUtils.isExternalStorageMounted()) {
                                // When idle, only mounting is checked here, not the 50 MiB
                                // threshold that case 0 applies to video.
                                Toast.makeText(context, context.getString(R.string.toast_unmounted_sdcard_notice),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                //start record
                                FloatManager.getInstance(context).updateVisibility(false);
                                // record type 1: screenshot
                                CaptureScreenRecorder.getInstance(context).setRecordType
                                        (1);
                                CaptureScreenRecorder.getInstance(context).prepareScreenRecord();
                            }
                        }
                        // Logged only when no early return happened, so an unmounted card leaves
                        // no capture event.
                        AnalyticsLogger.logEvent(context, "notification_bar_capture");

                        break;
                    case 3:
                        Logger.log("CaptureScreenRecorder", "click EVENT_CANCEL_NOTIFICATION");
                        // The recording service is stopped first and its notification is cleared
                        // afterwards.
                        context.stopService(new Intent(context, ScreenRecordService.class));
                        RecorderNotification.getInstance(context).clearRecordingNotification();
                        AnalyticsLogger.logEvent(context, "notification_bar_cancel");
                        break;
                }

                PermissionHelper.collapseStatusBar(context);
            } else if (TextUtils.equals(action, "screen.recorder.receiver.ALARM_SERVICE_WAKE_UP")) {
                // Alarm wake-ups only record an analytics event.
                AnalyticsLogger.logEvent(context, "service_wake_up");
            } else if (TextUtils.equals(action, "android.intent.action.BOOT_COMPLETED") ||
                    TextUtils.equals(action, "android.intent.action.ACTION_SHUTDOWN")) {
                // nothing to do on boot or shutdown
            } else if (TextUtils.equals(action, "screen.record.ACTION_LIVING_NOTIFICATION")) {
                switch (eventId) {
                    case 9:
                        Logger.log("CaptureScreenRecorder", "EVENT_LIVING_STOP_ID");
                        YoutubeManager.getInstance(context).endLive();
                        AnalyticsLogger.logEvent(context, "live_notice_finish_click");
                        break;
                    case 10:
                        Logger.log("CaptureScreenRecorder", "EVENT_LIVING_CONVERSATION_ID");
                        // Chat, camera and tools all need the overlay permission. Each failed
                        // check collapses the shade itself, because its early return skips the
                        // collapse at the end of the branch.
                        if (!PermissionHelper.hasOverlayPermission(context)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.live_need_overlay_permission),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ChatFloatManager chatFloatManager = ChatFloatManager.getInstance();
                        // A new ConnectionState is posted on every tap, with enabled true when
                        // chat was just shown and false when it was hidden, so subscribers receive
                        // the new state directly.
                        ConnectionState connectionState = new ConnectionState();
                        YoutubeChatManager chatManager = YoutubeChatManager.getInstance();
                        if (chatFloatManager.isShowing()) {
                            // Polling is stopped before the view is hidden and started after it is
                            // shown, so chat is only fetched while its view is up.
                            chatManager.stopPolling();
                            chatFloatManager.hideChatContentView();
                            connectionState.enabled = false;
                            AnalyticsLogger.logEvent(context, "live_notice_comment_close");
                        } else {
                            chatFloatManager.showChatContentView();
                            chatManager.startPolling();
                            connectionState.enabled = true;
                            AnalyticsLogger.logEvent(context, "live_notice_comment_open");
                        }
                        EventBus.getDefault().post(connectionState);
                        break;
                    case 11:
                        Logger.log("CaptureScreenRecorder", "EVENT_LIVING_CAMERA_ID");
                        if (!PermissionHelper.hasOverlayPermission(context)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.live_need_overlay_permission),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The camera overlay needs both the overlay and the CAMERA permission,
                        // checked in that order, so a missing overlay permission is reported
                        // first.
                        if (!PermissionHelper.hasAllPermissions(context, Manifest.permission.CAMERA)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.live_need_camera_permission),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CameraWindowManager cameraWindowManager = CameraWindowManager.getInstance(context);
                        if (cameraWindowManager.isShowing()) {
                            cameraWindowManager.dismiss();
                            AnalyticsLogger.logEvent(context, "live_notice_camera_close");
                        } else {
                            cameraWindowManager.show();
                            AnalyticsLogger.logEvent(context, "live_notice_camera_open");
                        }
                        // Both events are posted after either toggle, so listeners re-read the
                        // camera state instead of being told which way it went.
                        EventBus.getDefault().post(new ConnectionFlags());
                        EventBus.getDefault().post(new RefreshCameraPreviewUI());
                        break;
                    case 12:
                        Logger.log("CaptureScreenRecorder", "EVENT_LIVING_TOOL_ID");
                        // Unlike the chat and camera taps, the tool tap is logged before the
                        // permission check, so it is counted even when refused.
                        AnalyticsLogger.logEvent(context, "live_notice_tool_click");
                        if (!PermissionHelper.hasOverlayPermission(context)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.live_need_overlay_permission),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CustomSystemDialogManager.getInstance(context).showLivingToolsDialog();
                        break;
                }
                PermissionHelper.collapseStatusBar(context);
            }
        }
    }
}
