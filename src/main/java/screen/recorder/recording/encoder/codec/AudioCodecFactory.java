/*
 * Turns an AudioConfiguration into a MediaCodec encoder for its mime, configured for encoding with
 * no surface or crypto. The caller must still start it; a missing encoder surfaces as an unchecked
 * IllegalStateException.
 */
package screen.recorder.recording.encoder.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

import screen.recorder.capture.stand.configuration.AudioConfiguration;

/**
 * Builds the AAC encoder for microphone PCM, configured and not started.
 */
public class AudioCodecFactory {

    public static MediaCodec create(AudioConfiguration config) {
        MediaFormat format = MediaFormat.createAudioFormat(config.mime, config.sampleRate, config.channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, config.aacProfile);
        // maxBitrate is scaled by 1024, so 128 becomes 131072 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.maxBitrate * 1024);
        // Each input buffer holds up to 16384 bytes of PCM.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(config.mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return codec;
        } catch (IOException e) {
            throw new IllegalStateException("no audio encoder for " + config.mime, e);
        }
    }
}
