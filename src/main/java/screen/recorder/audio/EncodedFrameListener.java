/*
 * Callback pair through which AudioEncoder reports the codec's output format and each encoded
 * buffer.
 */
package screen.recorder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface EncodedFrameListener {

    void onOutputFormatChanged(MediaFormat format);

    void onEncodedData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo);
}
