// Stand-in for the screen-capture device: the consent the system's capture dialog grants (an
// IMediaProjection token, from which MediaProjectionManager.getMediaProjection builds the real
// MediaProjection) and the screen that a projection's virtual display mirrors (Robolectric has no
// screen compositor). `screen` is what the screen shows; show() mirrors it into a display's surface.
package screen.recorder.standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;
import android.view.Surface;

public class ScreenCaptureDevice {
    /**
     * What the screen shows; null shows nothing.
     */
    public static Bitmap screen;

    /**
     * The result data of a granted capture consent.
     */
    public static Intent grant() {
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Token().asBinder());
        return data;
    }

    /**
     * Mirrors the screen into a virtual display's surface, scaled to the display size. Surfaces
     * that take no canvas (an encoder's input texture) get no frame.
     */
    public static void show(Surface surface, int width, int height) {
        if (screen == null || surface == null) {
            return;
        }
        try {
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawBitmap(screen, null, new Rect(0, 0, width, height), null);
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            // no frame for this surface
        }
    }

    /**
     * The grant. Stopping it tells the projection, as the system does.
     */
    static class Token extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;

        @Override
        public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void stop() throws RemoteException {
            if (callback != null) {
                callback.onStop();
            }
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
