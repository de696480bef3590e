/*
 * Records the screen with MediaRecorder into a series of clip files, fed by a virtual display that
 * mirrors a MediaProjection onto the recorder's input surface. The single shared instance is
 * configured through setMediaProjection and setRecordingParams before startRecord. Each start or
 * resume prepares a fresh recorder that writes a new clip in the temp directory, and each pause
 * stops and releases that recorder and its display. stopRecord releases everything and posts a
 * BasicsCaptureStop event carrying the clip paths and a final path in the video directory.
 * Outcomes reach other components as EventBus events, not through return values alone.
 */
package screen.recorder.media;

import android.Manifest;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.ScreenRecorderApplication;
import screen.recorder.capture.stand.configuration.RecordingConfig;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.config.Logger;
import screen.recorder.modules.event.BasicsCaptureStop;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.CrashReporter;
import screen.recorder.utils.DisplayUtils;
import screen.recorder.utils.PermissionHelper;

/**
 * Screen recording through MediaRecorder, written as one clip per run between pause and resume.
 */
public class MediaCapture {
    /**
     * True from a successful start, or a successful video-only retry, until stopRecord or release.
     * It stays true while paused, so startRecord is refused during a pause.
     */
    private boolean recording;
    /**
     * Set by pauseRecord after a clip is closed; resumeRecord clears it even when reopening the
     * next clip fails.
     */
    private boolean paused;
    /**
     * Final video path in the video directory, named by the start second; it is only passed on in
     * the stop event.
     */
    private String outputPath;
    /**
     * Recorder of the current clip; it is recreated for every clip.
     */
    private MediaRecorder mediaRecorder = null;
    private Context context;
    private MediaProjection mediaProjection;
    private RecordingConfig recordingParams;
    private VirtualDisplay virtualDisplay;
    /**
     * Input surface of the recorder that feeds the current display; release frees it.
     */
    private Surface surface;
    /**
     * Temp directory prefix for clips. The file name is appended to it directly, so any path
     * separator must already be part of the returned string.
     */
    private String outputDir;
    /**
     * Paths of every clip of the current recording, in creation order. It is cleared on each
     * startRecord and handed to the stop event.
     */
    private ArrayList<String> clipList;
    private static volatile MediaCapture instance;

    private MediaCapture(Context context) {
        this.context = context;
        clipList = new ArrayList<>();
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance. It keeps the
     * application context of the first caller and ignores contexts passed on later calls.
     */
    public static MediaCapture getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaCapture.class) {
                if (instance == null) {
                    instance = new MediaCapture(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the recorder, registers a new clip path and configures the recorder for it. The
     * path is added to clipList before any configuration can fail, so the fallback and the
     * video-only retry write to that same last entry.
     */
    private void prepareRecorder() {
        resetRecorder();

        try {
            // The start second plus the clip's index in the list: each clip of a recording has its
            // own path, even when two start within the same second.
            String fileName = outputDir + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + clipList.size() + ".mp4";
            clipList.add(fileName);

            // MediaRecorder needs its sources before the output format, and the format before the
            // size and encoders. The audio encoder is set only when the microphone source was set,
            // because both depend on shouldRecordAudio.
            if (shouldRecordAudio()) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(fileName);
            mediaRecorder.setVideoSize(recordingParams.width, recordingParams.height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (shouldRecordAudio()) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            // Multiplying by 1024 turns the stored value into bits per second; for example, 5120
            // becomes 5242880.
            mediaRecorder.setVideoEncodingBitRate(recordingParams.maxBitrate * 1024);
            mediaRecorder.setVideoFrameRate(recordingParams.fps);

            mediaRecorder.prepare();

        } catch (Exception e) {
            // Any failure here, including one in prepare, hands over to the profile-based
            // fallback.
            e.printStackTrace();
            prepareFallbackRecorder();
        }
    }

    /**
     * The fallback always records the microphone, so without that permission it returns and leaves
     * the new recorder unprepared. It writes to the clip file of the current segment.
     */
    private void prepareFallbackRecorder() {
        if (!PermissionHelper.hasAllPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        resetRecorder();

        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // Fallback to target guaranteed profile
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            // The high-quality profile supplies the encoders and bitrates. Only its frame size is
            // replaced, with the screen size, which can differ from recordingParams.
            profile.videoFrameWidth = DisplayUtils.getScreenWidth(context);
            profile.videoFrameHeight = DisplayUtils.getScreenHeight(context);
            mediaRecorder.setProfile(profile);
            // The clip list names this file, so the merge finds it.
            mediaRecorder.setOutputFile(clipList.get(clipList.size() - 1));
            mediaRecorder.prepare();

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new RecordingError());
            AnalyticsLogger.logEvent(context, "recorder_failed_basics");
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "MediaCapture initRecorder exception : " + e.toString());
        }
    }

    /**
     * Audio is recorded only when the preference is on (it is off by default) and the microphone
     * permission is granted.
     */
    private boolean shouldRecordAudio() {
        boolean enableAudio = (boolean) PrefsHelper.getPref(context, "pref_enable_audio_key", Boolean.FALSE);
        return enableAudio && PermissionHelper.hasAllPermissions(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Whatever happens to the old recorder, the finally block always assigns a new MediaRecorder,
     * so callers configure mediaRecorder right after this call without a null check.
     */
    private void resetRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder = null;
        } finally {
            mediaRecorder = new MediaRecorder();
        }
    }

    /**
     * The recorder's surface is usable only after prepare, so this method always follows a
     * prepare. A failure posts RecordingError but is not rethrown, so the caller still goes on to
     * start the recorder.
     */
    private void setupVirtualDisplay() {
        try {
            surface = mediaRecorder.getSurface();
            // The video-only retry replaces the display of the failed start.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecord",
                    recordingParams.width, recordingParams.height, recordingParams.dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new RecordingError());
            AnalyticsLogger.logEvent(context, "recorder_failed_basics");
            Logger.info("CaptureScreenRecorder", "basics --> createVirtualDisplay()  Exception : " + e.toString());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "MediaCapture  createVirtualDisplay() exception : " + e.toString());
        }
    }


    /**
     * Records video only; used when starting the prepared recorder fails.
     */
    private void startVideoRecorder() {
        Logger.debug("CaptureScreenRecorder", "basics --> initVideo()  enter...");
        // Creates a fresh recorder with no audio source and points it at the clip path the failed
        // start used, so clipList gains no entry.
        resetRecorder();

        try {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(clipList.get(clipList.size() - 1));
            mediaRecorder.setVideoSize(recordingParams.width, recordingParams.height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(recordingParams.maxBitrate * 1024);
            mediaRecorder.setVideoFrameRate(recordingParams.fps);
            mediaRecorder.prepare();

            // The display is rebuilt because the old one targets the surface of the discarded
            // recorder.
            setupVirtualDisplay();
            mediaRecorder.start();
            recording = true;
            EventBus.getDefault().post(new RecordingStart());
            AnalyticsLogger.logEvent(context, "recorder_start_basics");

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("CaptureScreenRecorder", "basics --> initVideo() Exception : " + e.toString());
            EventBus.getDefault().post(new RecordingError());
            AnalyticsLogger.logEvent(context, "recorder_failed_basics");
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "MediaCapture initVideo exception : " + e.toString());
        }
        Logger.debug("CaptureScreenRecorder", "basics --> initVideo()  exit...");
    }

    /**
     * Opens the next clip: prepareRecorder appends a new path to clipList, so a recording paused
     * twice ends with three clips. Failures are logged and not rethrown, so resumeRecord posts its
     * resume event either way.
     */
    private void resumeVideoClip() {
        try {
            prepareRecorder();
            setupVirtualDisplay();
            mediaRecorder.start();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("CaptureScreenRecorder", "Exception resumeVideoClip : " + e.toString());
        }
    }

    /**
     * The recorder is stopped before the display feeding it is released; both are released even
     * when the stop fails. Both fields are cleared afterwards so the next clip builds new ones.
     */
    private void stopVideoClip() {
        try {
            try {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                }
            } finally {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (mediaRecorder != null) {
                    mediaRecorder.reset();
                    mediaRecorder.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("CaptureScreenRecorder", "Exception stopVideoClip : " + e.toString());
        } finally {
            virtualDisplay = null;
            mediaRecorder = null;
        }
    }

    /**
     * Frees the recorder, display, projection and surface, then clears the flags and
     * recordingParams. startRecord then refuses to run until setRecordingParams is called again.
     */
    public void release() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
            if (surface != null) {
                surface.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            recording = false;
            paused = false;
            recordingParams = null;
        }
    }


    public boolean isPaused() {
        return this.paused;
    }


    public boolean isRecording() {
        return this.recording;
    }


    /**
     * Returns the paused state and changes nothing when there is no recorder or no running
     * recording. After a pause mediaRecorder is null, so a second call returns true at the first
     * check.
     */
    public boolean pauseRecord() {
        Logger.debug("CaptureScreenRecorder", "basics --> pauseRecord()...  enter  " + "isPause = " + this.paused);
        if (mediaRecorder == null) {
            return this.paused;
        }
        if (!recording) {
            return this.paused;
        }
        try {
            // stopVideoClip catches its own failures, so the pause flag and event follow even when
            // the clip did not stop cleanly.
            stopVideoClip();
            this.paused = true;

            RecordingPause pause = new RecordingPause();
            pause.setIsPause(true);
            EventBus.getDefault().post(pause);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("CaptureScreenRecorder", "basics --> service  pause error  e = " + e.toString());
            AppUtils.logRecordError(context);
            AnalyticsLogger.logEvent(context, "recorder_failed_basics");
            EventBus.getDefault().post(new RecordingError());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "MediaCapture pause exception : " + e.toString());
        }

        Logger.debug("CaptureScreenRecorder", "basics --> pauseRecord()...  exit  pause = " + this.paused);
        return this.paused;
    }


    /**
     * Only a paused recording resumes. The flag is cleared in finally, so a failed resume still
     * leaves the recording marked as not paused.
     */
    public void resumeRecord() {
        Logger.debug("CaptureScreenRecorder", "basics --> resumeRecord() enter...  isPause = " + this.paused);
        if (!paused) {
            return;
        }
        try {
            resumeVideoClip();

            RecordingPause pause = new RecordingPause();
            pause.setIsPause(false);
            EventBus.getDefault().post(pause);

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new RecordingError());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "MediaCapture resume exception : " + e.toString());
            AnalyticsLogger.logEvent(context, "recorder_failed_basics");
        } finally {
            this.paused = false;
        }
        Logger.debug("CaptureScreenRecorder", "basics --> resumeRecord() exit...");
    }


    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }


    public void setRecordingParams(RecordingConfig recordingParams) {
        this.recordingParams = recordingParams;
    }


    /**
     * Returns false and posts RecordingError when the projection or the parameters are missing,
     * and returns false when already recording. Otherwise it returns true, meaning a start was
     * attempted; the outcome is reported as RecordingStart or RecordingError.
     */
    public boolean startRecord() {
        Logger.debug("CaptureScreenRecorder", "basics --> startRecord()...  enter   isRecording = " + this.recording);
        if (mediaProjection == null || recordingParams == null) {
            EventBus.getDefault().post(new RecordingError());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "MediaCapture start exception : " + "null");
            return false;
        }
        if (recording) {
            return false;
        }
        // Clips of the previous recording are dropped from the list. The final path uses the
        // application's video directory, while the clips go to the temp directory.
        clipList.clear();
        this.outputPath = FileUtils.getVideoDir(ScreenRecorderApplication.getInstance()) + new SimpleDateFormat("yyyyMMdd_HHmmss").format
                (new Date()) + ".mp4";
        outputDir = FileUtils.getTempDir(context);
        prepareRecorder();
        setupVirtualDisplay();
        try {
            mediaRecorder.start();
            recording = true;
            EventBus.getDefault().post(new RecordingStart());
            AnalyticsLogger.logEvent(context, "recorder_start_basics");
        } catch (Exception e) {
            e.printStackTrace();
            // When starting the prepared recorder fails, a video-only recording is tried into the
            // same clip file.
            startVideoRecorder();
        }
        Logger.debug("CaptureScreenRecorder", "basics --> startRecord()...  exit");
        return true;
    }


    /**
     * Returns false when not recording. While paused, mediaRecorder and virtualDisplay are already
     * null, so only the projection is stopped before the event is posted.
     */
    public boolean stopRecord() {
        Logger.debug("CaptureScreenRecorder", "basics --> stopRecord()...  enter  isRecording = " + this.recording);
        if (!recording) {
            return false;
        }

        try {
            try {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                }
            } finally {
                // A recorder whose stop fails is still released, and lets go of the display and
                // the projection.
                if (mediaRecorder != null) {
                    mediaRecorder.reset();
                    mediaRecorder.release();
                }
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }

                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
            }

            // Reached only when stop did not throw. A failed stop leads to RecordingError instead,
            // and no clip list is posted.
            BasicsCaptureStop stop = new BasicsCaptureStop();
            stop.setClipLists(clipList);
            stop.setOutFilePath(outputPath);
            EventBus.getDefault().post(stop);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("CaptureScreenRecorder", "basics --> stopRecord()...  exception = " + e.toString());
            EventBus.getDefault().post(new RecordingError());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "MediaCapture stop exception : " + e.toString());
            AnalyticsLogger.logEvent(context, "recorder_failed_basics");
        } finally {
            // The projection reference is dropped too, so another recording needs
            // setMediaProjection before startRecord.
            recording = false;
            mediaRecorder = null;
            virtualDisplay = null;
            mediaProjection = null;
        }

        Logger.debug("CaptureScreenRecorder", "basics --> stopRecord()...  exit");
        return true;
    }
}
