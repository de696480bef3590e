/*
 * Runs a simpler capture loop that reads buffers of the platform minimum size and feeds them to
 * AudioEncoder's enqueuePcm path, with no end-of-stream handling. Pausing and muting are volatile
 * flags that run polls. Unlike AudioCaptureThread, stopRecording stops and drops the encoder on
 * the calling thread, so run may still be mid-read when the encoder goes away.
 */
package screen.recorder.audio;

import android.media.AudioRecord;

import java.util.Arrays;

import screen.recorder.capture.stand.configuration.AudioConfiguration;

public class AudioRecordThread extends Thread {

    private volatile boolean muted;
    private volatile boolean paused;
    private volatile boolean stopRequested;

    private int bufferSize;
    private byte[] buffer;
    private AudioRecord audioRecord;
    private AudioEncoder encoder;
    private volatile boolean keepEmptyReads;

    public AudioRecordThread(AudioRecord audioRecord, AudioConfiguration config) {
        bufferSize = AudioRecordFactory.getBufferSize(config);
        buffer = new byte[bufferSize];
        this.audioRecord = audioRecord;
        encoder = new AudioEncoder(config);
        encoder.startCodec();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setEncodedFrameListener(EncodedFrameListener listener) {
        encoder.setListener(listener);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void stopRecording() {
        stopRequested = true;
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
    }

    public void setKeepEmptyReads(boolean keepEmptyReads) {
        this.keepEmptyReads = keepEmptyReads;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            // While paused, nothing is read; the pause and stop flags are checked once a second.
            while (paused && !stopRequested) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int read = audioRecord.read(buffer, 0, bufferSize);
            // With keepEmptyReads set, a read of zero or an error code still sends the buffer,
            // carrying the previous chunk's bytes.
            if (read > 0 || keepEmptyReads) {
                if (muted) {
                    Arrays.fill(buffer, (byte) 0);
                }
                // Copied to a local because stopRecording can set the field to null from another
                // thread between the check and the call.
                AudioEncoder currentEncoder = encoder;
                if (currentEncoder != null) {
                    currentEncoder.enqueuePcm(buffer);
                }
            }
        }
    }
}
