/*
 * Records the screen, and optionally the microphone, into a timestamped MP4. startStream creates
 * the MediaMuxer and starts FrameSource and AudioSource, giving each a TrackWriter. The encoders
 * then call those writers from their own threads; the writers add tracks, start the muxer once
 * every expected format has arrived, and write samples. Pause and resume are forwarded to both
 * sources. stopStream and release both go through finish, which stops the sources before closing
 * the muxer under the same lock the writers use.
 */
package screen.recorder.config.live.streamer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import screen.recorder.ScreenRecorderApplication;
import screen.recorder.audio.EncodedFrameListener;
import screen.recorder.capture.stand.configuration.RecordingConfig;
import screen.recorder.config.Logger;
import screen.recorder.config.live.capture.audio.input.AudioSource;
import screen.recorder.config.live.capture.video.frame.FrameSource;
import screen.recorder.config.live.streamer.settings.StreamConfig;
import screen.recorder.config.live.streamer.source.ProjectionSource;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.storage.FileUtils;

/**
 * Standard-mode recorder: the screen (FrameSource) and, when enabled, the microphone (AudioSource)
 * are encoded and written into one MP4 in the recordings folder. Posts RecordingStart,
 * RecordingPause and RecordingStop like the basics recorder; the finished file goes to the
 * OnSavedListener.
 */
public class RtmpStreamer {
    private static final String TAG = "CaptureScreenRecorder";

    public interface OnSavedListener {
        void onSaved(File file);
    }

    private final ProjectionSource projectionSource;
    private final StreamConfig streamConfig;
    private OnSavedListener savedListener;
    private RecordingConfig params;
    private FrameSource frameSource;
    private AudioSource audioSource;

    private MediaMuxer muxer;
    private File outputFile;
    private boolean withAudio;
    /**
     * Track indexes returned by addTrack; each stays -1 until the matching encoder reports its
     * format.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Guarded by this object's lock together with muxer and the track indexes, because the encoder
     * threads and finish touch them concurrently.
     */
    private boolean muxerStarted;
    private volatile boolean streaming;
    private volatile boolean paused;
    /**
     * Surface.ROTATION_* of the screen. The mirrored display already shows the rotated screen, so
     * the frames need no turning.
     */
    private int rotation;

    public RtmpStreamer(ProjectionSource projectionSource, StreamConfig streamConfig) {
        this.projectionSource = projectionSource;
        this.streamConfig = streamConfig;
    }

    public void setOnSavedListener(OnSavedListener listener) {
        this.savedListener = listener;
    }

    public void setParams(RecordingConfig params) {
        this.params = params;
    }

    public void setFrameSource(FrameSource frameSource) {
        this.frameSource = frameSource;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setMicMuted(boolean muted) {
        if (audioSource != null) {
            audioSource.setMicMuted(muted);
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isPaused() {
        return paused;
    }

    public void startStream() {
        // A second start while a recording runs does nothing.
        if (streaming) {
            return;
        }
        try {
            Context context = ScreenRecorderApplication.getInstance();
            outputFile = new File(FileUtils.getVideoDir(context) + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4");
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Without the microphone permission the recording goes on without sound.
            withAudio = streamConfig.isAudioEnabled() && audioSource != null
                    && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // Set before the sources start, so pause and stopStream are accepted as soon as
            // encoding can begin. If an exception is thrown, the finish call in the catch resets
            // it.
            streaming = true;
            frameSource.start(projectionSource.getProjection(), params, new TrackWriter(true));
            // withAudio also decides whether the muxer waits for an audio track, so it is fixed
            // before any writer can receive a format.
            if (withAudio) {
                audioSource.start(new TrackWriter(false));
            }
            Logger.info(TAG, "RtmpStreamer start ---> " + outputFile + "  audio = " + withAudio);
            EventBus.getDefault().post(new RecordingStart());
        } catch (Exception e) {
            Logger.error(TAG, "RtmpStreamer start exception : " + e);
            finish();
            EventBus.getDefault().post(new RecordingError());
        }
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    private void setPaused(boolean pause) {
        // Ignored when no recording runs or the state is already the requested one, so a repeated
        // pause posts no second RecordingPause.
        if (!streaming || paused == pause) {
            return;
        }
        paused = pause;
        frameSource.setPaused(pause);
        if (withAudio) {
            audioSource.setPaused(pause);
        }
        RecordingPause event = new RecordingPause();
        event.setIsPause(pause);
        EventBus.getDefault().post(event);
    }

    /**
     * Drains both encoders, completes the MP4 and hands it to the listener.
     */
    public void stopStream() {
        if (!streaming) {
            return;
        }
        // finish blocks until both sources have stopped. RecordingStop is posted in every case,
        // followed by RecordingError when no file came out.
        File file = finish();
        EventBus.getDefault().post(new RecordingStop());
        if (file == null) {
            EventBus.getDefault().post(new RecordingError());
        } else if (savedListener != null) {
            savedListener.onSaved(file);
        }
    }

    /**
     * Stops a running recording without saving it.
     */
    public void release() {
        if (streaming) {
            finish();
        }
    }

    /**
     * Returns the finished file, or null when nothing could be written.
     */
    private File finish() {
        // Cleared first so that pause, stop and a repeated stop are ignored while the teardown
        // runs.
        streaming = false;
        paused = false;
        try {
            // The sources stop before the muxer closes, because their encoders drain their last
            // frames through the TrackWriters, which still need the muxer.
            if (frameSource != null) {
                frameSource.stop();
            }
            if (withAudio) {
                audioSource.stop();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            // The file counts as written only if the muxer started, which means every expected
            // track got its format. A failing muxer.stop also marks it unwritten.
            boolean written = muxerStarted;
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
                if (muxer != null) {
                    muxer.release();
                }
            } catch (Exception e) {
                Logger.error(TAG, "RtmpStreamer stop exception : " + e);
                written = false;
            }
            // Reset so that a later startStream begins with no tracks.
            muxer = null;
            muxerStarted = false;
            videoTrack = -1;
            audioTrack = -1;
            return written ? outputFile : null;
        }
    }

    /**
     * Writes one encoder's output into the muxer, which starts once every track has its format.
     */
    private class TrackWriter implements EncodedFrameListener {
        private final boolean video;

        TrackWriter(boolean video) {
            this.video = video;
        }

        @Override
        public void onOutputFormatChanged(MediaFormat format) {
            synchronized (RtmpStreamer.this) {
                // Formats that arrive after the muxer started, or after finish cleared it, are
                // ignored, because MediaMuxer accepts no new tracks once started.
                if (muxer == null || muxerStarted) {
                    return;
                }
                if (video) {
                    videoTrack = muxer.addTrack(format);
                } else {
                    audioTrack = muxer.addTrack(format);
                }
                // For example, with audio, the video format gives videoTrack a non-negative index
                // but the muxer keeps waiting; the audio format then sets audioTrack and the muxer
                // starts. Without audio, the video format alone starts it.
                if (videoTrack >= 0 && (!withAudio || audioTrack >= 0)) {
                    muxer.start();
                    muxerStarted = true;
                }
            }
        }

        @Override
        public void onEncodedData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
            synchronized (RtmpStreamer.this) {
                // Samples that arrive before every track has been added are dropped, because
                // writeSampleData cannot be used before start.
                if (muxerStarted) {
                    muxer.writeSampleData(video ? videoTrack : audioTrack, data, bufferInfo);
                }
            }
        }
    }
}
