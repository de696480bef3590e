/*
 * Runs the capture loop for one recording. The constructor creates and starts an AudioEncoder. run
 * repeatedly reads the AudioRecord into one shared buffer and hands it to the encoder's
 * encodeAndDrain path. stopRecording only raises a flag that run checks between reads. The muted,
 * silent and stop flags are volatile because other threads set them while this thread reads them.
 * run sets the encoder field to null when it ends, and after that the null-checked setters do
 * nothing.
 */
package screen.recorder.audio;

import android.media.AudioRecord;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.capture.stand.configuration.AudioConfiguration;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.config.Logger;
import screen.recorder.utils.CrashReporter;

/**
 * Reads PCM in 2048-byte chunks and calls encodeAndDrain. When the loop ends, one more chunk is
 * sent with the end-of-stream flag, and then the encoder is stopped on this thread.
 */
public class AudioCaptureThread extends Thread {

    /**
     * One buffer is reused for every read, so each chunk overwrites the previous one before it is
     * encoded.
     */
    private byte[] buffer = new byte[2048];

    private volatile boolean stopRequested;
    private volatile boolean muted;
    private volatile boolean silent;

    private AudioEncoder encoder;
    private AudioRecord audioRecord;

    public AudioCaptureThread(AudioRecord audioRecord, AudioConfiguration config) {
        this.audioRecord = audioRecord;
        encoder = new AudioEncoder(config);
        encoder.startCodec();
    }

    private void readAndEncode(boolean isEos) {
        if (isEos) {
            Logger.logInfo("CaptureScreenRecorder", "AudioRunnabler ----------> signalEndOfInputStream()");
        }
        if (audioRecord == null) {
            stopRequested = true;
            EventBus.getDefault().post(new RecordingError());
            CrashReporter.recordError("TYPE_START_RECORDING_ERROR", "enqueueAudioFrame AudioRecord is null.");
            return;
        }
        int read = audioRecord.read(buffer, 0, buffer.length);
        // An error read is dropped unless silent is set. When silent is set, the buffer goes to
        // the encoder still holding whatever the last successful read left in it.
        if ((read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) && !silent) {
            return;
        }
        if (muted) {
            Arrays.fill(buffer, (byte) 0);
        }
        if (encoder != null) {
            encoder.encodeAndDrain(buffer, isEos);
        }
    }

    /**
     * This encoder-side mute discards encoded output and resyncs timestamps on unmute, whereas
     * setMuted below zeroes the PCM before it is encoded.
     */
    public void setEncoderMuted(boolean muted) {
        if (encoder != null) {
            encoder.setMuted(muted);
        }
    }

    public void setEncodedFrameListener(EncodedFrameListener encodedFrameListener) {
        encoder.setListener(encodedFrameListener);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Ends the loop; the thread then sends the end-of-stream chunk and stops the encoder itself.
     */
    public void stopRecording() {
        stopRequested = true;
    }

    public void setSilent(boolean value) {
        silent = value;
        if (encoder != null) {
            encoder.setStopped(value);
        }
    }

    @Override
    public void run() {
        while (!stopRequested) {
            readAndEncode(false);
        }
        readAndEncode(true);
        encoder.stop();
        encoder = null;
    }
}
