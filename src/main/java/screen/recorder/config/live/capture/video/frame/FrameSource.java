package screen.recorder.config.live.capture.video.frame;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import screen.recorder.audio.EncodedFrameListener;
import screen.recorder.capture.stand.configuration.RecordingConfig;
import screen.recorder.capture.stand.video.gles.TextureEncoder;

/**
 * Video input: mirrors the projected screen into a virtual display whose surface TextureEncoder
 * draws into the H.264 encoder.
 */
public class FrameSource implements TextureEncoder.SurfaceCallback {
    private TextureEncoder encoder;
    private MediaProjection projection;
    private RecordingConfig config;
    private VirtualDisplay virtualDisplay;

    public void start(MediaProjection projection, RecordingConfig config, EncodedFrameListener listener) {
        this.projection = projection;
        this.config = config;
        encoder = new TextureEncoder(config);
        encoder.setEncoderCallback(listener);
        encoder.setSurfaceListener(this);
        encoder.startEncoderThread();
    }

    /**
     * Called on the encoder thread once the encoder's input texture has its Surface.
     */
    @Override
    public void onSurfaceReady(Surface surface) {
        virtualDisplay = projection.createVirtualDisplay("ScreenRecord", config.width, config.height, config.dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    public void setPaused(boolean paused) {
        if (encoder != null) {
            encoder.setPaused(paused);
        }
    }

    /**
     * Returns once the encoder has drained its last frames and quit.
     */
    public void stop() throws InterruptedException {
        if (encoder != null) {
            encoder.stopEncoderThread();
            encoder.awaitStopped();
            encoder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }
}
