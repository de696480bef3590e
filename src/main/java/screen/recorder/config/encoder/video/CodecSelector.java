package screen.recorder.config.encoder.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Finds the first encoder on the device that takes the given mime type.
 */
public class CodecSelector {

    /**
     * Returns null when no encoder supports the mime type.
     */
    public static MediaCodecInfo selectCodec(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }
}
