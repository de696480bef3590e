package screen.recorder.testing;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's codec has no input surface: end of input from the surface reaches the encoder
 * here as an empty end-of-stream buffer, as the surface would send it.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceInputCodec extends ShadowMediaCodec {
    @RealObject MediaCodec codec;

    @Implementation
    protected void signalEndOfInputStream() {
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
