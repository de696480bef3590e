/*
 * Shows and keeps current two ongoing notifications for a screen recorder: one with recording
 * controls and one with live-stream controls. Both are posted under notification id 1000, so one
 * replaces the other on screen. Button taps become broadcasts to ScReceiver, each tagged with a
 * "notify_click_key" number. The singleton registers itself on the default EventBus whenever
 * either notification is shown, and unregisters when either is cleared. While registered, its
 * main-thread handlers react to recorder, screenshot, camera and chat events by editing the cached
 * RemoteViews, re-posting the cached Notification and starting or stopping the recorder's helpers.
 */
package screen.recorder.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.config.Logger;
import screen.recorder.camera.overlay.CameraWindowManager;
import screen.recorder.play.constants.ConnectionFlags;
import screen.recorder.play.constants.ConnectionState;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.modules.screen.ParameterSettingActivity;
import screen.recorder.modules.settings.ReportErrorInfoActivity;
import screen.recorder.modules.broadcast.ScReceiver;
import screen.recorder.modules.event.RecordingCompleted;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingPrepareReady;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.modules.event.ScreenShotCompleted;
import screen.recorder.modules.event.ScreenShotError;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.ShakeDetector;

public class RecorderNotification {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile RecorderNotification instance;
    /**
     * Always the application context, set once by getInstance, so the singleton holds no Activity.
     */
    private Context context;

    /**
     * Both notifications share this channel id; only the importance passed when each builds its
     * channel differs.
     */
    private String channelId = "sc channel";

    private NotificationManager notificationManager = null;

    /**
     * Built once by showRecordingNotification and re-posted by the event handlers; set back to
     * null only by clearRecordingNotification.
     */
    private Notification recordingNotification = null;
    /**
     * Cached button layout for the recording notification. clearRecordingNotification leaves it
     * set, so a rebuilt notification reuses these views with whatever labels they last had.
     */
    private RemoteViews recordingViews;

    /**
     * Built by showLivingNotification; cancelLivingNotification sets it and livingViews back to
     * null, so the next show builds both again.
     */
    private Notification livingNotification = null;
    private RemoteViews livingViews;

    /**
     * Builds the live-stream layout once and returns the cached copy after that. Extras do not
     * count when the system matches PendingIntents, so each button gets its own request code (0,
     * 1, 2, 8). Without distinct codes, FLAG_UPDATE_CURRENT would merge them into one
     * PendingIntent carrying the last click key. The action string keeps these apart from the
     * recording buttons that reuse the same codes.
     */
    private RemoteViews buildLivingViews() {
        if (livingViews == null) {
            livingViews = new RemoteViews(context.getPackageName(), R.layout.notification_living);

            Intent intent = new Intent(context, ScReceiver.class);
            intent.setAction("screen.record.ACTION_LIVING_NOTIFICATION");
            intent.putExtra("notify_click_key", 9);
            // new Intent(intent) captures the template with the current key before the next
            // putExtra overwrites "notify_click_key".
            PendingIntent closeLiving = PendingIntent.getBroadcast(context, 0, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            livingViews.setOnClickPendingIntent(R.id.capture_button_stop, closeLiving);

            intent.putExtra("notify_click_key", 10);
            PendingIntent showChat = PendingIntent.getBroadcast(context, 1, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            livingViews.setOnClickPendingIntent(R.id.capture_button_chat, showChat);

            intent.putExtra("notify_click_key", 11);
            PendingIntent showCamera = PendingIntent.getBroadcast(context, 2, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            livingViews.setOnClickPendingIntent(R.id.capture_button_camera, showCamera);

            intent.putExtra("notify_click_key", 12);
            // Request code 8 with click key 12: the code only has to be unique within this action,
            // and it need not match the key.
            PendingIntent setting = PendingIntent.getBroadcast(context, 8, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            livingViews.setOnClickPendingIntent(R.id.capture_button_settings, setting);

        }
        return livingViews;
    }

    /**
     * Same scheme as buildLivingViews, but with the recording action. Pause, stop, close, settings
     * and resume send keys 0, 1, 2, 9 and 3, under request codes 0, 1, 2, 8 and 3. ScReceiver
     * tells a key 9 from this layout apart from the living layout's key 9 by its action.
     */
    private RemoteViews buildRecordingViews() {
        if (recordingViews == null) {
            recordingViews = new RemoteViews(context.getPackageName(), R.layout.notification_recording);

            Intent intent = new Intent(context, ScReceiver.class);
            intent.setAction("screen.record.ACTION_RECORDING_NOTIFICATION");
            intent.putExtra("notify_click_key", 0);
            PendingIntent pauseIntent = PendingIntent.getBroadcast(context, 0, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            recordingViews.setOnClickPendingIntent(R.id.noti_pause_record1, pauseIntent);

            intent.putExtra("notify_click_key", 1);
            PendingIntent stopIntent = PendingIntent.getBroadcast(context, 1, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            recordingViews.setOnClickPendingIntent(R.id.noti_stop_record, stopIntent);

            intent.putExtra("notify_click_key", 2);
            PendingIntent closeIntent = PendingIntent.getBroadcast(context, 2, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            recordingViews.setOnClickPendingIntent(R.id.noti_close_record, closeIntent);

            intent.putExtra("notify_click_key", 9);
            PendingIntent settingsIntent = PendingIntent.getBroadcast(context, 8, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            recordingViews.setOnClickPendingIntent(R.id.capture_button_settings, settingsIntent);

            intent.putExtra("notify_click_key", 3);
            PendingIntent resumeIntent = PendingIntent.getBroadcast(context, 3, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            recordingViews.setOnClickPendingIntent(R.id.noti_resume_record, resumeIntent);

        }
        return recordingViews;
    }

    private RecorderNotification(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the single instance with double-checked locking. Only the first caller's
     * context is used, reduced to the application context. Later calls ignore their argument.
     */
    public static RecorderNotification getInstance(Context context) {
        if (instance == null) {
            synchronized (RecorderNotification.class) {
                if (instance == null) {
                    instance = new RecorderNotification(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Called only when showLivingNotification reuses a notification it already built. It brings
     * both toggle icons back in line with whether the chat float and the camera window are showing
     * right now.
     */
    private void updateLivingViewIcons() {
        if (ChatFloatManager.getInstance().isShowing()) {
            livingViews.setImageViewResource(R.id.capture_button_chat, R.drawable.ic_notification_living_chat);
        } else {
            livingViews.setImageViewResource(R.id.capture_button_chat, R.drawable.ic_notification_living_chat_disable);
        }
        // Camera state is read from CameraWindowManager itself, not from any event payload.
        if (CameraWindowManager.getInstance(context).isShowing()) {
            livingViews.setImageViewResource(R.id.capture_button_camera, R.drawable.ic_notification_living_video);
        } else {
            livingViews.setImageViewResource(R.id.capture_button_camera, R.drawable.ic_notification_living_video_disable);
        }
    }

    /**
     * Used when showRecordingNotification reuses a built notification. It restores the pause and
     * stop labels and hides resume only while the recorder reports recording. Otherwise the views
     * keep their last state, such as the error layout.
     */
    private void updateRecordingViews() {
        if (CaptureScreenRecorder.getInstance(context).isRecording()) {
            recordingViews.setTextViewText(R.id.noti_pause_record1, context.getResources().getString(R.string.re_noti_pause_recording));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_pause_record1, 0, R.drawable.ic_notification_record_pause, 0, 0);
            recordingViews.setTextViewText(R.id.noti_stop_record, context.getResources().getString(R.string.re_noti_stop_recording));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_stop_record, 0, R.drawable.ic_notification_record_stop, 0, 0);
            recordingViews.setViewVisibility(R.id.noti_resume_record, View.GONE);
        }
    }

    /**
     * Refreshes only the camera icon. The ConnectionFlags argument serves only to route the event;
     * the state is read from CameraWindowManager. It does nothing until showLivingNotification has
     * built both the views and the notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LivingCameraEvent(ConnectionFlags flags) {
        Logger.debug("CaptureScreenRecorder", "LivingCameraEvent..." + livingNotification + "  mLivingViews");
        if (livingViews == null || livingNotification == null) {
            return;
        }
        if (CameraWindowManager.getInstance(context).isShowing()) {
            livingViews.setImageViewResource(R.id.capture_button_camera, R.drawable.ic_notification_living_video);
        } else {
            livingViews.setImageViewResource(R.id.capture_button_camera, R.drawable.ic_notification_living_video_disable);
        }
        // Posting again under the same id 1000 updates the visible notification in place instead
        // of adding a second one.
        getNotificationManager().notify(1000, livingNotification);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LivingChatEvent(ConnectionState state) {
        Logger.debug("CaptureScreenRecorder", "LivingChatEvent...");
        if (state == null) {
            return;
        }
        if (livingViews == null || livingNotification == null) {
            return;
        }
        if (state.enabled) {
            livingViews.setImageViewResource(R.id.capture_button_chat, R.drawable.ic_notification_living_chat);
        } else {
            livingViews.setImageViewResource(R.id.capture_button_chat, R.drawable.ic_notification_living_chat_disable);
        }
        getNotificationManager().notify(1000, livingNotification);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingCompleted(RecordingCompleted event) {
        Logger.debug("CaptureScreenRecorder", "notification event bus  RecordingCompleted()");
        if (!CaptureScreenRecorder.getInstance(context).isFromFloatBall()) {
            CaptureScreenRecorder.getInstance(context).destroyControllers();
        }
    }

    /**
     * Switches the recording notification to its error layout, if one exists, then opens the
     * error-report screen when the event asks for it. It logs an analytics event for the record
     * mode and, outside float-ball sessions, tears down the controllers and shake listening.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingError(RecordingError event) {
        Logger.error("CaptureScreenRecorder", "notification event bus  RecordingError()");
        if (recordingViews != null && recordingNotification != null) {
            recordingViews.setViewVisibility(R.id.noti_pause_record1,View.VISIBLE);
            recordingViews.setTextViewText(R.id.noti_pause_record1, context.getResources().getString(R.string.re_noti_recording_error));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_pause_record1, 0, R.drawable.ic_notification_un_recording, 0, 0);

            recordingViews.setTextViewText(R.id.noti_stop_record, context.getResources().getString(R.string.re_noti_close));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_stop_record, 0, R.drawable.ic_notification_stop, 0, 0);
            recordingViews.setViewVisibility(R.id.noti_resume_record, View.VISIBLE);

            getNotificationManager().notify(1000, recordingNotification);
        }

        if (event != null && event.isReportErrorInfo()) {
            Intent error = new Intent(context, ReportErrorInfoActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an Activity.
            error.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(error);
        }

        // Record mode 0 logs "recorder_error_standard" and mode 1 logs "recorder_error_basic". Any
        // other stored value logs nothing.
        int mode = (Integer) PrefsHelper.getPref(context, "pref_record_mode", 0);
        if (mode == 0) {
            AnalyticsLogger.logEvent(context, "recorder_error_standard");
        } else if (mode == 1) {
            AnalyticsLogger.logEvent(context, "recorder_error_basic");
        }

        if (!CaptureScreenRecorder.getInstance(context).isFromFloatBall()) {
            CaptureScreenRecorder.getInstance(context).destroyControllers();
            Boolean enableShake = (Boolean) PrefsHelper.getPref(context, "pref_enable_shake_key", Boolean.FALSE);
            // Shake listening is stopped only when the preference is on, matching RecordingStart,
            // which starts it under the same preference.
            if (enableShake && ShakeDetector.getInstance(context).isListening()) {
                ShakeDetector.getInstance(context).stopListening();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPause(RecordingPause event) {
        Logger.debug("CaptureScreenRecorder", "notification event bus  RecordingPause()");
        if (CaptureScreenRecorder.getInstance(context).isRecording()) {
            if (recordingViews != null && recordingNotification != null) {
                if (event.getIsPause()) {
                    recordingViews.setTextViewText(R.id.noti_pause_record1, context.getResources().getString(R.string.re_noti_resume_recording));
                    recordingViews.setTextViewCompoundDrawables(R.id.noti_pause_record1, 0, R.drawable.ic_notification_record_on, 0, 0);
                } else {
                    recordingViews.setTextViewText(R.id.noti_pause_record1, context.getResources().getString(R.string.re_noti_pause_recording));
                    recordingViews.setTextViewCompoundDrawables(R.id.noti_pause_record1, 0, R.drawable.ic_notification_record_pause, 0, 0);
                }
                getNotificationManager().notify(1000, recordingNotification);
            }
        } else {
            Logger.error("CaptureScreenRecorder", "notification --> RecordingPause()  current is not recording...");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPrepareReady(RecordingPrepareReady event) {
        if (event == null) {
            return;
        }
        if (CaptureScreenRecorder.getInstance(context).isFromFloatBall()) {
            return;
        }
        Logger.debug("CaptureScreenRecorder", "notification --> RecordingPrepareReady()...");

        // type 0 starts a recording, type 1 takes a screenshot
        switch (event.getType()) {
            case 0:
                // On the first prepare of a new day, a non-premium user is sent to
                // ParameterSettingActivity instead of recording right away. Premium users, and
                // later prepares on the same day, go straight on.
                boolean touch = AppUtils.isNewDaySinceLastTime(context);
                if (touch && !PremiumManager.isPremium(context)) {
                    ParameterSettingActivity.launch(context);
                } else {
                    // With overlay permission, the floating countdown view is shown. Without it no
                    // overlay can be drawn, so recording starts at once.
                    if (PermissionHelper.hasOverlayPermission(context)) {
                        FloatCountDownManager.getInstance(context).showCountDownView();
                    } else {
                        CaptureScreenRecorder.getInstance(context).startRecord();
                    }
                }

                break;
            case 1:
                CaptureScreenRecorder.getInstance(context).startScreenShot();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStart(RecordingStart event) {
        Logger.debug("CaptureScreenRecorder", "notification service event bus  RecordingStart()");
        // An early return here also skips the shake-listener start below.
        if (!CaptureScreenRecorder.getInstance(context).isRecording()) {
            Logger.error("CaptureScreenRecorder", "notification --> RecordingStart()  current is not recording...");
            return;
        }
        if (recordingViews != null && recordingNotification != null) {
            // The pause button may have been left visible from an error or stop layout, so it is
            // made visible again before its text is set.
            recordingViews.setViewVisibility(R.id.noti_pause_record1,View.VISIBLE);
            recordingViews.setTextViewText(R.id.noti_pause_record1, context.getResources().getString(R.string.re_noti_pause_recording));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_pause_record1, 0, R.drawable.ic_notification_record_pause, 0, 0);

            recordingViews.setTextViewText(R.id.noti_stop_record, context.getResources().getString(R.string.re_noti_stop_recording));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_stop_record, 0, R.drawable.ic_notification_record_stop, 0, 0);
            recordingViews.setViewVisibility(R.id.noti_resume_record, View.GONE);

            getNotificationManager().notify(1000, recordingNotification);
        }

        if (CaptureScreenRecorder.getInstance(context).isFromFloatBall()) {
            return;
        }
        Boolean enableShake = (Boolean) PrefsHelper.getPref(context, "pref_enable_shake_key", Boolean.FALSE);
        if (enableShake) {
            if (!ShakeDetector.getInstance(context).isListening()) {
                ShakeDetector.getInstance(context).startListening();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStop(RecordingStop event) {
        Logger.debug("CaptureScreenRecorder", "notification event bus  RecordingStop()");
        if (!CaptureScreenRecorder.getInstance(context).isRecording()) {
            Logger.error("CaptureScreenRecorder", "notification --> RecordingStop()  current is not recording...");
            return;
        }
        if (recordingViews != null && recordingNotification != null) {
            recordingViews.setViewVisibility(R.id.noti_pause_record1,View.VISIBLE);
            recordingViews.setTextViewText(R.id.noti_pause_record1, context.getResources().getString(R.string.re_noti_recording_error));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_pause_record1, 0, R.drawable.ic_notification_un_recording, 0, 0);

            recordingViews.setTextViewText(R.id.noti_stop_record, context.getResources().getString(R.string.re_noti_close));
            recordingViews.setTextViewCompoundDrawables(R.id.noti_stop_record, 0, R.drawable.ic_notification_stop, 0, 0);
            recordingViews.setViewVisibility(R.id.noti_resume_record, View.VISIBLE);

            getNotificationManager().notify(1000, recordingNotification);
        }
        if (!CaptureScreenRecorder.getInstance(context).isFromFloatBall()) {
            Boolean enableShake = (Boolean) PrefsHelper.getPref(context, "pref_enable_shake_key", Boolean.FALSE);
            if (enableShake) {
                if (ShakeDetector.getInstance(context).isListening()) {
                    ShakeDetector.getInstance(context).stopListening();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotCompleted(ScreenShotCompleted event) {
        Logger.debug("CaptureScreenRecorder", "notification event bus  ScreenShotCompleted()");
        if (CaptureScreenRecorder.getInstance(context).isFromFloatBall()) {
            return;
        }
        if (!CaptureScreenRecorder.getInstance(context).isRecording()) {
            CaptureScreenRecorder.getInstance(context).releaseScreenShot();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotError(ScreenShotError event) {
        Logger.error("CaptureScreenRecorder", "notification event bus  ScreenShotError()");
        if (CaptureScreenRecorder.getInstance(context).isFromFloatBall()) {
            return;
        }
        if (!CaptureScreenRecorder.getInstance(context).isRecording()) {
            CaptureScreenRecorder.getInstance(context).releaseScreenShot();
        }
    }

    /**
     * Removes notification id 1000 and stops all event handling, including the recording handlers,
     * because there is only one registration. Nulling both fields makes the next
     * showLivingNotification build fresh views with new PendingIntents.
     */
    public void cancelLivingNotification() {
        getNotificationManager().cancel(1000);

        unregisterEventBus();
        livingNotification = null;
        livingViews = null;
    }

    public void clearRecordingNotification() {
        // cancelAll removes every notification this app has posted, not just id 1000. Only
        // recordingNotification is reset; recordingViews stays cached for the next build.
        getNotificationManager().cancelAll();

        unregisterEventBus();
        recordingNotification = null;
    }

    /**
     * Reuses the built notification after refreshing its icons, or builds a new one with a
     * high-importance channel on API 26 and later. Registration is repeated each time, but
     * registerEventBus checks first, so calling this again does not register twice.
     */
    public void showLivingNotification() {
        if (livingNotification != null && livingViews != null) {
            updateLivingViewIcons();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.capture_live);
            builder.setContentTitle("");
            builder.setContentText("");
            builder.setContent(buildLivingViews());
            // Ongoing and not auto-cancelled, so tapping or swiping does not remove it; only
            // cancelLivingNotification or clearRecordingNotification does.
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_HIGH);

            // Notification channels exist only from API 26; creating a channel whose id already
            // exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "SR", NotificationManager.IMPORTANCE_HIGH);
                getNotificationManager().createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }

            livingNotification = builder.build();
        }
        registerEventBus();

        // Uses the same id as the recording notification, so showing this replaces a visible
        // recording notification.
        getNotificationManager().notify(1000, livingNotification);
    }

    /**
     * Builds the recording notification when either field is missing, or else refreshes the cached
     * views through updateRecordingViews. It then registers for events and posts under id 1000.
     * Here the channel is requested with low importance.
     */
    public void showRecordingNotification() {
        if (recordingNotification == null || recordingViews == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.capture_live);
            builder.setContentTitle("");
            builder.setContentText("");
            RemoteViews views = buildRecordingViews();
            builder.setContent(views);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "SR", NotificationManager.IMPORTANCE_LOW);
                getNotificationManager().createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }
            recordingNotification = builder.build();
            if (Build.VERSION.SDK_INT >= 16) {
                // Setting bigContentView to the same RemoteViews makes the expanded notification
                // show the same buttons as the collapsed one.
                recordingNotification.bigContentView = views;
            }
        } else {
            updateRecordingViews();
        }
        registerEventBus();

        getNotificationManager().notify(1000, recordingNotification);
    }

    /**
     * Fetches the system NotificationManager on first use and caches it for every later post,
     * cancel and channel call.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A side effect to know about: when no recording notification exists yet, this posts one and
     * registers the event handlers before returning it.
     */
    public Notification getRecordingNotification() {
        if (recordingNotification == null) {
            showRecordingNotification();
        }
        return recordingNotification;
    }

    /**
     * Reports the app-wide notification permission or setting through NotificationManagerCompat.
     * It does not check the state of a single channel.
     */
    public boolean isEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Lets callers find out whether a recording notification has been built without triggering the
     * build that getRecordingNotification would cause.
     */
    public boolean isRecordingNotificationNull() {
        return recordingNotification == null;
    }

    /**
     * The isRegistered check makes repeated show calls harmless; registering the same subscriber
     * twice would make EventBus throw.
     */
    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Also guarded, so clearing a notification that was never shown, or clearing both, does not
     * fail on a second unregister.
     */
    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
