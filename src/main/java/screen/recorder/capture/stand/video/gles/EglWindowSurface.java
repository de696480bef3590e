package screen.recorder.capture.stand.video.gles;

import android.view.Surface;

// EGL window surface backed by a Surface.
public class EglWindowSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurface;

    /**
     * When releaseSurface is true, this object owns the Surface and releases it in release().
     */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    // Releases the EGL surface and, if configured to do so, the Surface as well.
    public void release() {
        releaseEglSurface();
        if (surface != null) {
            if (releaseSurface)
                surface.release();
            // Cleared so a repeated release does not release the Surface twice.
            surface = null;
        }
    }
}
