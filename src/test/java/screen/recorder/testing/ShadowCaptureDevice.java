package screen.recorder.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import screen.recorder.standin.ScreenCaptureDevice;

/** A projection's virtual display shows the stand-in device's screen. */
@Implements(MediaProjection.class)
public class ShadowCaptureDevice {
    /**
     * The projection being shadowed, needed to reach its real method.
     */
    @RealObject MediaProjection real;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags, Surface surface,
                                                  VirtualDisplay.Callback callback, Handler handler) {
        ScreenCaptureDevice.show(surface, w, h);
        return reflector(Projection.class, real).createVirtualDisplay(name, w, h, dpi, flags, surface, callback, handler);
    }

    @ForType(MediaProjection.class)
    interface Projection {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags, Surface surface,
                                            VirtualDisplay.Callback callback, Handler handler);
    }
}
