package screen.recorder.config.encoder.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

import screen.recorder.capture.stand.configuration.RecordingConfig;

/**
 * Builds the video encoder format from a RecordingConfig and the encoder that takes it as surface
 * input.
 */
public class CodecConfigChecker {

    /**
     * Returns the format only when an encoder accepts it, otherwise null.
     */
    public static MediaFormat getVideoMediaFormat(RecordingConfig config) {
        MediaFormat format = createFormat(config);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(config.mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return format;
        } catch (Exception e) {
            return null;
        } finally {
            if (codec != null) {
                codec.release();
            }
        }
    }

    /**
     * A configured encoder, not started, ready for createInputSurface.
     */
    public static MediaCodec createCodec(RecordingConfig config) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(config.mime);
        codec.configure(createFormat(config), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    private static MediaFormat createFormat(RecordingConfig config) {
        MediaFormat format = MediaFormat.createVideoFormat(config.mime, config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.maxBitrate * 1024);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.ifi);
        return format;
    }
}
