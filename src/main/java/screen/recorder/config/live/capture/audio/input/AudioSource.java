/*
 * Runs the microphone for the standard recorder. start opens an AudioRecord from a default
 * AudioConfiguration, begins recording and starts AudioCaptureThread, which hands encoded frames
 * to the given listener. Mute and pause are forwarded to that thread, and stop ends the thread
 * before it closes the record.
 */
package screen.recorder.config.live.capture.audio.input;

import android.media.AudioRecord;

import screen.recorder.audio.AudioCaptureThread;
import screen.recorder.audio.AudioRecordFactory;
import screen.recorder.audio.EncodedFrameListener;
import screen.recorder.capture.stand.configuration.AudioConfiguration;

/**
 * Audio input: the microphone read by AudioCaptureThread into the AAC encoder.
 */
public class AudioSource {
    private final AudioConfiguration config = new AudioConfiguration.AudioConfigurationBuilder().build();
    private AudioRecord audioRecord;
    private AudioCaptureThread captureThread;
    /**
     * Kept so that a mute set before start is applied to the thread when start creates it.
     */
    private boolean micMuted;

    public void start(EncodedFrameListener listener) {
        audioRecord = AudioRecordFactory.create(config);
        audioRecord.startRecording();
        captureThread = new AudioCaptureThread(audioRecord, config);
        captureThread.setEncodedFrameListener(listener);
        captureThread.setMuted(micMuted);
        captureThread.start();
    }

    /**
     * Muted audio is recorded as silence.
     */
    public void setMicMuted(boolean muted) {
        micMuted = muted;
        if (captureThread != null) {
            captureThread.setMuted(muted);
        }
    }

    /**
     * While paused no audio is written; on resume the timestamps close the gap.
     */
    public void setPaused(boolean paused) {
        if (captureThread != null) {
            captureThread.setEncoderMuted(paused);
        }
    }

    public void stop() throws InterruptedException {
        // The thread is stopped and joined first, so it is no longer reading when the AudioRecord
        // is stopped and released. If start was never called, both steps are skipped.
        if (captureThread != null) {
            captureThread.stopRecording();
            captureThread.join();
            captureThread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}
