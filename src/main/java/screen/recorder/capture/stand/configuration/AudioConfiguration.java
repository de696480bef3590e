/*
 * Holds the microphone and AAC encoder settings as immutable fields. The MIME type, AAC profile,
 * 44100 Hz sample rate and 16-bit PCM encoding are the same for every instance, while channel
 * count, bitrate range and echo cancelling come from AudioConfigurationBuilder. The builder starts
 * at mono, 32 to 64 kbps and no echo cancelling, and each setter returns the builder so calls
 * chain before build().
 */
package screen.recorder.capture.stand.configuration;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;

/**
 * Microphone and AAC encoder settings; bitrates are in kbps. Built with AudioConfigurationBuilder.
 */
public class AudioConfiguration {
    public final String mime = "audio/mp4a-latm";
    public final int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    public final int sampleRate = 44100;
    public final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    public final int channelCount;
    public final int minBitrate;
    public final int maxBitrate;
    public final boolean useVoiceCommunication;

    /**
     * Private, so instances come only from build(), which copies the builder's values at that
     * moment; later builder changes do not reach an instance already built.
     */
    private AudioConfiguration(AudioConfigurationBuilder builder) {
        channelCount = builder.channelCount;
        minBitrate = builder.minBitrate;
        maxBitrate = builder.maxBitrate;
        // The builder's aec flag is stored under this name.
        useVoiceCommunication = builder.aec;
    }

    @Override
    public String toString() {
        return "AudioConfiguration{" + sampleRate + "Hz, channels=" + channelCount + ", bitrate=" + minBitrate + "-" + maxBitrate
                + "kbps, aec=" + useVoiceCommunication + "}";
    }

    public static class AudioConfigurationBuilder {
        private int channelCount = 1;
        private int minBitrate = 32;
        private int maxBitrate = 64;
        private boolean aec;

        public AudioConfigurationBuilder setBitrate(int minBitrate, int maxBitrate) {
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
            return this;
        }

        /**
         * Same as setBitrate: both values are stored exactly as given, in kbps.
         */
        public AudioConfigurationBuilder setBitrateRange(int minBitrate, int maxBitrate) {
            return setBitrate(minBitrate, maxBitrate);
        }

        public AudioConfigurationBuilder setStereo(boolean stereo) {
            // true gives 2 channels, false gives 1.
            channelCount = stereo ? 2 : 1;
            return this;
        }

        /**
         * Acoustic echo cancelling: records from the voice-call input.
         */
        public AudioConfigurationBuilder setAec(boolean aec) {
            this.aec = aec;
            return this;
        }

        public AudioConfiguration build() {
            return new AudioConfiguration(this);
        }
    }
}
