/*
 * Drives screen capture as an app-wide singleton: it turns the user's screen-capture grant into
 * one shared MediaProjection and hands that to one of two recorders, chosen by a pref, or to a
 * screenshot grabber. The flow runs setRecordType, then prepareScreenRecord, which either opens
 * the consent prompt or posts RecordingPrepareReady at once. handlePermissionResult stores the
 * returned grant and posts either a ready event or an error. startRecord then builds and starts
 * the controller for the current mode, and pause, resume, stop and destroyControllers act on that
 * same controller. Outcomes leave as EventBus events rather than return values.
 */
package screen.recorder.modules.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import java.io.File;

import com.adsdk.ads.AdLoadHelper;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.Thirdparty.popup.ScPopupDialogManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.config.CaptureConfigurator;
import screen.recorder.config.Logger;
import screen.recorder.config.live.capture.audio.input.AudioSource;
import screen.recorder.config.live.capture.video.frame.FrameSource;
import screen.recorder.config.live.streamer.RtmpStreamer;
import screen.recorder.config.live.streamer.settings.StreamConfig;
import screen.recorder.config.live.streamer.source.ProjectionSource;
import screen.recorder.media.MediaCapture;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.modules.event.CheckDeviceSpaceEvent;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPrepareReady;
import screen.recorder.modules.event.RecordingSaved;
import screen.recorder.modules.event.ScreenShotError;
import screen.recorder.utils.CrashReporter;
import screen.recorder.utils.DisplayUtils;
import screen.recorder.utils.LocalAdConfig;
import screen.recorder.utils.PermissionHelper;

/**
 * Takes context, videoParams, computeAdapterSize and validateParams from CaptureConfigurator and
 * adds the projection, the controller lifecycle and the screenshot path.
 */
public class CaptureScreenRecorder extends CaptureConfigurator {
    private static final int RECORD_MODE_STANDARD = 0;
    private static final int RECORD_MODE_BASICS = 1;
    private static final int RECORD_TYPE_VIDEO = 0;
    private static final int RECORD_TYPE_SCREENSHOT = 1;

    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a reference to a half-built instance.
     */
    private static volatile CaptureScreenRecorder instance;
    /**
     * The holder is final and static, so the onStop callback and getProjection always share one
     * object while the projection inside it is swapped or cleared.
     */
    private static final ProjectionHolder projectionHolder = new ProjectionHolder();
    private static class ProjectionHolder {
        MediaProjection projection;
    }
    /**
     * Written only by handlePermissionResult and read by cacheProjection. The int defaults to 0
     * and Activity.RESULT_OK is -1, so no projection can be built until a grant arrives.
     */
    private static int resultCode;
    private static Intent resultData;
    /**
     * A new controller is built on each standard start. While it is non-null, isRecording reports
     * a standard recording in progress.
     */
    private RtmpStreamer streamController;
    /**
     * Hands the finished standard-mode file to ScreenRecordService.
     */
    private final RtmpStreamer.OnSavedListener listener = new RtmpStreamer.OnSavedListener() {
        @Override
        public void onSaved(File file) {
            RecordingSaved saved = new RecordingSaved();
            saved.setFile(file);
            EventBus.getDefault().post(saved);
        }
    };
    private MediaCapture basicsController = null;
    private ScreenShotManager screenShotController = null;
    /**
     * RECORD_MODE_STANDARD
     * RECORD_MODE_BASICS
     */
    private int recordMode = RECORD_MODE_STANDARD;
    /**
     * Holds RECORD_TYPE_VIDEO or RECORD_TYPE_SCREENSHOT. Set it before prepareScreenRecord, because it
     * picks the permissions checked and the event posted.
     */
    private int recordType = RECORD_TYPE_VIDEO;
    /**
     * Starts as true and is only read and written through its accessors here.
     */
    private boolean fromFloatBall = true;

    private CaptureScreenRecorder(Context context) {
        super.setContext(context);
    }

    /**
     * Return the singleton instance of this class.
     */
    public static CaptureScreenRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (CaptureScreenRecorder.class) {
                if (instance == null) {
                    // Keeping the application context means the singleton never holds the first
                    // caller's Activity alive.
                    instance = new CaptureScreenRecorder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Builds a projection only when the stored code is RESULT_OK and otherwise stores null, which
     * clears any older projection. If an exception skips the assignment, the holder keeps its
     * previous projection.
     */
    private static ProjectionHolder cacheProjection(Context context) {
        try {
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MediaProjection projection = null;
            if (resultCode == Activity.RESULT_OK) {
                projection = projectionManager.getMediaProjection(resultCode, resultData);
            }
            if (projection != null) {
                // Android 14 needs a callback before the first virtual display. A stopped
                // projection is dropped, so the next capture asks for consent again.
                final MediaProjection granted = projection;
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        // The identity check keeps a late onStop from an older projection from
                        // clearing a newer one.
                        if (projectionHolder.projection == granted) {
                            projectionHolder.projection = null;
                        }
                    }
                }, null);
            }
            projectionHolder.projection = projection;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("CaptureScreenRecorder", "CM getCustomMediaProjection() exception = " + e.toString());
        }
        return projectionHolder;
    }

    /**
     * MediaCapture is fetched as a shared instance and given the current params and projection on
     * every start, so videoParams changes since the last run take effect.
     */
    private void prepareBasicsController() {
        computeAdapterSize();
        basicsController = MediaCapture.getInstance(context);
        basicsController.setRecordingParams(videoParams);
        basicsController.setMediaProjection(getProjection());
    }

    private void prepareStreamController() {
        // Sizes are computed before validateParams runs and before videoParams is handed to the
        // new controller.
        computeAdapterSize();
        int type = validateParams();
        // Any of these validateParams results aborts the start. streamController keeps its old
        // value, so with none built yet startRecord skips startStream.
        if (type == 8
                || type == 7
                || type == 1
                || type == 3) {
            EventBus.getDefault().post(new RecordingError());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "CaptureManager init failed...");
            return;
        }

        FrameSource frameSource = new FrameSource();
        AudioSource audioSource = new AudioSource();

        StreamConfig config = new StreamConfig();
        // Audio is on when the pref is true, as everywhere else that reads it.
        config.setAudioEnabled((boolean) PrefsHelper.getPref(context, "pref_enable_audio_key", false));
        // getProjection builds a projection from the stored grant if none is cached; with no grant
        // it yields null.
        ProjectionSource projectionSource = new ProjectionSource(getProjection());
        streamController = new RtmpStreamer(projectionSource, config);
        // The listener is attached before startStream so a save at the end of this recording
        // reaches it.
        streamController.setOnSavedListener(listener);
        streamController.setParams(videoParams);
        streamController.setFrameSource(frameSource);
        streamController.setAudioSource(audioSource);
    }

    /**
     * The projection is built from the grant once and then reused: a new one would stop the one in
     * use.
     */
    public MediaProjection getProjection() {
        if (projectionHolder.projection == null) {
            cacheProjection(context);
        }
        return projectionHolder.projection;
    }

    public boolean isProjectionMissing() {
        return projectionHolder.projection == null;
    }

    /**
     * Only the standard controller supports muting; in basics mode this does nothing.
     */
    public void setMicMuted(boolean muted) {
        if (streamController != null) {
            streamController.setMicMuted(muted);
        }
    }

    public void pauseRecord() {
        if (recordMode == RECORD_MODE_STANDARD) {
            if (streamController != null) {
                streamController.pause();
            }
        } else if (recordMode == RECORD_MODE_BASICS) {
            if (basicsController != null) {
                basicsController.pauseRecord();
            }
        }
    }

    /**
     * Rotation reaches only the standard controller; basics recordings never receive it.
     */
    public void updateRotation() {
        int rotation = DisplayUtils.getRotation(context);
        if (streamController != null) {
            streamController.setRotation(rotation);
        }
    }

    public void startRecord() {
        // The mode is read again on each start. Pause, resume, stop and isRecording use the stored
        // value, so changing the pref mid-recording does not send stop to the other controller.
        recordMode = (int) PrefsHelper.getPref(context, "pref_record_mode", RECORD_MODE_STANDARD);
        Logger.info("CaptureScreenRecorder", "CM startRecord()  isRecording() = " + isRecording() + "  mRecordMode = " + recordMode);
        if (recordMode == RECORD_MODE_STANDARD) {
            // In standard mode isRecording is true whenever a controller object exists, so a
            // second start does nothing until destroyControllers clears it.
            if (isRecording()) {
                return;
            }
            prepareStreamController();
            if (streamController != null) {
                streamController.startStream();
            }
            AnalyticsLogger.logEvent(context, "recorder_start_standard");
        } else if (recordMode == RECORD_MODE_BASICS) {
            if (isRecording()) {
                return;
            }
            prepareBasicsController();
            if (basicsController != null) {
                basicsController.startRecord();
            }
        }

        // check=true is posted after either mode starts; stopRecord and destroyControllers post
        // check=false.
        CheckDeviceSpaceEvent event = new CheckDeviceSpaceEvent();
        event.setCheck(true);
        EventBus.getDefault().post(event);

        // Preloads the native ad for the recording-result screen unless the premium state removes
        // ads.
        if (!PremiumManager.shouldRemoveAds(context)) {
            AdLoadHelper.loadCacheAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE);
        }
    }

    /**
     * Stopping leaves both controllers in place; only destroyControllers releases and nulls them.
     */
    public void stopRecord() {
        Logger.info("CaptureScreenRecorder", "CM stopRecord()  isRecording() = " + isRecording());
        CheckDeviceSpaceEvent event = new CheckDeviceSpaceEvent();
        event.setCheck(false);
        EventBus.getDefault().post(event);

        if (recordMode == RECORD_MODE_STANDARD) {
            if (streamController != null) {
                streamController.stopStream();
            }
            AnalyticsLogger.logEvent(context, "recorder_stop_standard");
        } else if (recordMode == RECORD_MODE_BASICS) {
            if (basicsController != null) {
                basicsController.stopRecord();
            }
            AnalyticsLogger.logEvent(context, "recorder_stop_basics");
        }
    }

    public void resumeRecord() {
        if (recordMode == RECORD_MODE_STANDARD) {
            if (streamController != null) {
                streamController.resume();
            }
        } else if (recordMode == RECORD_MODE_BASICS) {
            if (basicsController != null) {
                basicsController.resumeRecord();
            }
        }
    }

    /**
     * Standard mode counts a built controller as recording, while basics mode asks the controller
     * itself; an unknown mode value gives false.
     */
    public boolean isRecording() {
        if (recordMode == RECORD_MODE_STANDARD) {
            return streamController != null;
        } else if (recordMode == RECORD_MODE_BASICS) {
            return basicsController != null && basicsController.isRecording();
        }
        return false;
    }

    public boolean isPaused() {
        if (recordMode == RECORD_MODE_STANDARD) {
            return streamController != null && streamController.isPaused();
        } else if (recordMode == RECORD_MODE_BASICS) {
            return basicsController != null && basicsController.isPaused();
        }
        return false;
    }

    /**
     * Reads in_order_to_live, result_code and data from the extras. A new grant overwrites the
     * stored code and intent and rebuilds the projection only when the code is RESULT_OK and data
     * is present.
     */
    public void handlePermissionResult(Context context, Intent intent) {
        boolean orderLive = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            orderLive = extras.getBoolean("in_order_to_live", false);
            // This local shadows the static field. this.resultCode below writes the field, and the
            // check after the block reads the field again.
            int resultCode= extras.getInt("result_code");
            Intent resultIntent = extras.getParcelable("data");
            if (resultCode == Activity.RESULT_OK && resultIntent != null) {
                this.resultData = resultIntent;
                this.resultCode = resultCode;
                cacheProjection(context);
            }
        }
        Logger.info("CaptureScreenRecorder", "CM orderLive = " + orderLive);
        // Requests made for live streaming end here without posting any event.
        if (orderLive) {
            return;
        }

        // This tests the stored grant, not this intent. For example, a cancelled result (code 0)
        // that arrives while an earlier grant (-1) and its projection are still cached posts
        // ready.
        if (projectionHolder.projection == null || resultCode != Activity.RESULT_OK) {
            if (recordType == RECORD_TYPE_VIDEO) {
                EventBus.getDefault().post(new RecordingError());
                CrashReporter.recordError("TYPE_GET_PROJECTION_ERROR", "CaptureManager get projection error...");
            } else if (recordType == RECORD_TYPE_SCREENSHOT) {
                EventBus.getDefault().post(new ScreenShotError());
            }
        } else {
            RecordingPrepareReady prepareReady = new RecordingPrepareReady();
            prepareReady.setType(recordType);
            EventBus.getDefault().post(prepareReady);
        }
    }

    public void prepareScreenRecord() {
        try {
            // Screenshots need only a projection. Video also needs every permission in
            // STORAGE_AUDIO_PERMISSIONS, and a missing one sends the user to the prompt as well.
            if (isProjectionMissing() || (recordType == RECORD_TYPE_VIDEO && !PermissionHelper.hasAllPermissions(context, PermissionHelper.STORAGE_AUDIO_PERMISSIONS))) {
                Logger.info("CaptureScreenRecorder", "CM prepareScreenRecord : 1");
                Intent intent = new Intent(context, ScreenRecordPermissionPromptActivity.class);
                // The context is the application context, and starting an Activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("record_type", recordType);
                context.startActivity(intent);
            } else {
                Logger.info("CaptureScreenRecorder", "CM prepareScreenRecord : 2");
                RecordingPrepareReady prepareReady = new RecordingPrepareReady();
                prepareReady.setType(recordType);
                EventBus.getDefault().post(prepareReady);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("CaptureScreenRecorder", "CM Exception : " + e.toString());
            // Any exception here is reported as a RecordingError, even when recordType is
            // screenshot.
            EventBus.getDefault().post(new RecordingError());
            CrashReporter.recordError("TYPE_GET_PROJECTION_ERROR", "CaptureManager check projection exception : " + e.toString());
        }
    }

    /**
     * Nulling both controllers makes isRecording false in standard mode, which allows the next
     * start.
     */
    public void destroyControllers() {
        Logger.debug("CaptureScreenRecorder", "CM destroyParameter()  mStreamController is null? " + ((streamController == null) ? "yes" : "no"));
        CheckDeviceSpaceEvent event = new CheckDeviceSpaceEvent();
        event.setCheck(false);
        EventBus.getDefault().post(event);

        // Each controller is released before its reference is dropped, so the next start builds
        // fresh ones.
        if (streamController != null) {
            streamController.release();
            streamController = null;
        }
        if (basicsController != null) {
            basicsController.release();
            basicsController = null;
        }
    }

    public void startScreenShot() {
        getProjection();
        // The screenshot controller is fetched once and reused, but it gets the current projection
        // before every shot.
        if (screenShotController == null) {
            screenShotController = ScreenShotManager.getInstance(context);
        }
        screenShotController.setMediaProjection(getProjection());
        screenShotController.takeScreenshot();
    }

    public boolean isFromFloatBall() {
        return fromFloatBall;
    }

    public void setFromFloatBall(boolean fromFloatBall) {
        this.fromFloatBall = fromFloatBall;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    /**
     * Maps videoParams.orientation 1 to 1 and 2 to 0. Any other value, or a null videoParams,
     * gives 1.
     */
    public int getRecordOrientation() {
        return videoParams == null ? 1
                : videoParams.orientation == 1 ? 1
                : videoParams.orientation == 2 ? 0
                : 1;
    }

    public void releaseScreenShot() {
        if (screenShotController != null) {
            screenShotController.release();
            // Nulling the field makes the next startScreenShot fetch the controller again.
            screenShotController = null;
        }
    }

    /**
     * Both storage warnings delegate to the shared popup manager with the caller's context.
     */
    public void showStorageLowDialog(Context context) {
        ScPopupDialogManager.getInstance(context).showStorageSpaceLowDialog();
    }

    public void showStorageLowToast(Context context) {
        ScPopupDialogManager.getInstance(context).showStorageSpaceLowToast();
    }
}
