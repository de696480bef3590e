/*
 * Captures microphone PCM for the live stream. configure sets the sample rate, bit depth and
 * channel count; start opens an AudioRecord with them and runs AudioRecordThread against it; stop
 * tears both down. start and stop are synchronized on the instance. The mute flag is volatile and
 * is copied into the thread whenever the thread exists.
 */
package screen.recorder.config.media.codec.audio.source;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import screen.recorder.audio.AudioRecordThread;
import screen.recorder.audio.EncodedFrameListener;
import screen.recorder.capture.stand.configuration.AudioConfiguration;
import screen.recorder.config.Logger;

/**
 * The microphone of a live stream: records PCM at the configured format and hands it to the AAC
 * encoder thread. Muting sends silence.
 */
public class AudioSource {

    /**
     * Defaults used when configure is not called before start.
     */
    private int sampleRate = 44100;
    private int sampleBits = 16;
    private boolean stereo;
    private volatile boolean muted;
    private AudioRecord audioRecord;
    private AudioRecordThread thread;

    public void configure(int sampleRate, int sampleBits, boolean stereo) {
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.stereo = stereo;
    }

    /**
     * Returns false when the microphone can't be opened; the stream then goes on without sound.
     */
    public synchronized boolean start(AudioConfiguration config, EncodedFrameListener listener) {
        try {
            int channel = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // Any bit depth other than 8 falls back to 16-bit PCM.
            int encoding = sampleBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
            // getMinBufferSize reports errors as negative values, so the max keeps the size at
            // 4096 bytes in that case too. An unusable format then fails here or at
            // startRecording, and the catch handles it.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding, Math.max(bufferSize, 4096));
            audioRecord.startRecording();
            thread = new AudioRecordThread(audioRecord, config);
            thread.setMuted(muted);
            thread.setEncodedFrameListener(listener);
            thread.start();
            return true;
        } catch (Exception e) {
            // On failure, stop releases whatever was already created, so a later start begins from
            // nothing.
            Logger.log("CaptureScreenRecorder", "AudioSource start failed: " + e);
            stop();
            return false;
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        AudioRecordThread t = thread;
        if (t != null) {
            t.setMuted(muted);
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            // The thread is signalled and the record stopped before the join, so the thread's loop
            // has both reasons to end. The join waits at most one second before the record is
            // released.
            thread.stopRecording();
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {
            }
        }
        try {
            if (thread != null) thread.join(1000);
        } catch (InterruptedException ignored) {
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        thread = null;
        audioRecord = null;
    }
}
