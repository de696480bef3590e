package screen.recorder.config.media.streamer.capture;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

/**
 * Mirrors the screen into the video encoder's input surface through a virtual display of the
 * screen-capture grant.
 */
public class ScreenCapturer {

    private final MediaProjection projection;
    private VirtualDisplay display;

    public ScreenCapturer(MediaProjection projection) {
        this.projection = projection;
    }

    public synchronized void start(Surface surface, int width, int height, int dpi) {
        if (display == null && projection != null) {
            display = projection.createVirtualDisplay("ScreenCapturer", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        }
    }

    public synchronized void stop() {
        if (display != null) {
            display.release();
            display = null;
        }
    }
}
