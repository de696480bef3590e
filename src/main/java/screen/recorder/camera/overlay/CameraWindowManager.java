/*
 * Keeps one floating overlay window that shows a camera preview on top of other apps. show builds
 * a DragLayout root, adds it to the WindowManager with a single shared LayoutParams object, puts a
 * CameraPreviewCard inside it and starts a Camera1Impl on the card's TextureView. Drags from the
 * root change the params' x and y, and resizes from the card change their width and height; both
 * are applied through safeUpdateView. Closing the card or a camera error calls dismiss and posts
 * RefreshCameraPreviewUI and ConnectionFlags events. The params outlive dismiss, so a window that
 * is shown again keeps the last position and size.
 */
package screen.recorder.camera.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.camera.Camera1Base;
import screen.recorder.camera.Camera1Impl;
import screen.recorder.play.constants.ConnectionFlags;
import screen.recorder.modules.event.RefreshCameraPreviewUI;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.utils.DisplayUtils;

public class CameraWindowManager {
    /**
     * Created on the first getInstance call. The context passed then is used for the whole
     * lifetime.
     */
    private static CameraWindowManager instance;
    private Context context;
    private DragLayout rootLayout = null;
    private CameraPreviewCard preview;
    private Camera1Impl cameraController;
    private int windowWidth;
    private int windowHeight;
    /**
     * This object is the only one the window's params use. updatePosition and updateSize change
     * fields on it in place, and show passes it to addView.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private CameraWindowManager(Context applicationContext) {
        this.context = applicationContext;
        windowWidth = applicationContext.getResources().getDimensionPixelSize(R.dimen.camera_widget_size);
        windowHeight = applicationContext.getResources().getDimensionPixelSize(R.dimen.camera_widget_size);
        windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
        // FLAG_NOT_FOCUSABLE keeps key input away from it. FLAG_WATCH_OUTSIDE_TOUCH sends an
        // ACTION_OUTSIDE event for those outside touches. FLAG_DIM_BEHIND has no visible effect
        // because dimAmount is 0.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The no-limits flag is cleared straight after being set, so the final params do not carry
        // it.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Android O and later require the application overlay type for windows drawn over other
        // apps, and earlier releases get a system window type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // With top-left gravity, x and y are offsets from the screen's top-left corner, the same
        // frame as the positions DragLayout reports.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = windowWidth;
        layoutParams.height = windowHeight;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.dimAmount = 0.0f;
        layoutParams.alpha = 1.0f;
    }

    public static synchronized CameraWindowManager getInstance(Context context) {
        if (instance == null) instance = new CameraWindowManager(context);
        return instance;
    }

    private void safeUpdateView(View container, WindowManager.LayoutParams params) {
        // Does nothing before show builds the root or after dismiss has cleared it.
        if (container == null || params == null) return;
        WindowManager wsm = getWindowManager();
        try {
            if (wsm == null) {
                wsm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            wsm.updateViewLayout(container, params);
        } catch (Exception ex) {
            // If updating throws, the view is added with the same params and updated again.
            wsm.addView(container, params);
            wsm.updateViewLayout(container, params);
        }
    }

    private void updatePosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        safeUpdateView(rootLayout, layoutParams);
    }

    private void updateSize(int width, int height) {
        layoutParams.width = width;
        layoutParams.height = height;
        safeUpdateView(rootLayout, layoutParams);
    }

    public WindowManager getWindowManager() { return windowManager; }

    /**
     * Depends on the camera controller alone, which show sets and dismiss clears.
     */
    public boolean isShowing() { return cameraController != null; }

    /**
     * Listeners are cleared before release and removal so late callbacks do not arrive. The
     * finally block nulls the fields even if a step throws, so isShowing turns false and show can
     * build the window again.
     */
    public void dismiss() {
        // The Javadoc above describes this cleanup. A throw from release or removeView skips the
        // remaining steps in the try block.
        try {
            if(cameraController != null) {
                cameraController.setErrorListener(null);
                cameraController.release();
            }
            if(preview != null) preview.setActionListener(null);
            if(rootLayout != null && windowManager != null) {
                rootLayout.setDragListener(null);
                windowManager.removeView(rootLayout);
            }
        } catch (final Exception ignored) {
            ignored.printStackTrace();
        } finally {
            cameraController = null;
            preview = null;
            rootLayout = null;
        }
    }

    public void show() {
        // A second call while the window exists is ignored, so only one window and camera are ever
        // created.
        if (rootLayout != null) return;

        rootLayout = new DragLayout(context);
        rootLayout.setDragListener(new DragLayout.DragListener() {
            @Override public void onDrag(int drag, int x, int y) {
                // Only ON_MOVE events move the window, and x and y become its top-left corner.
                if (drag == DragLayout.ON_MOVE) {
                    updatePosition(x, y);
                }
            }

            @Override public void onRelease() {
                // A release on the root, whether it followed a drag or a tap, toggles the handle.
                if (preview != null) preview.toggleHandle();
            }

            @Override public void onConfigurationChanged(Configuration config) {
                // After a rotation, the camera's display orientation is set again and the preview
                // transform is recomputed. The current texture size is used, or -1 x -1 when there
                // is no preview.
                if (cameraController != null)
                    cameraController.setCameraDisplayOrientation(cameraController.getCameraId(), cameraController.getCamera());

                int tvH = -1;
                int tvW = -1;
                if (preview != null) {
                    tvW = preview.getTextureViewW();
                    tvH = preview.getTextureViewH();
                }
                if (cameraController != null)
                    cameraController.applyTransform(DisplayUtils.getDisplayRotation(context), tvW, tvH);
            }
        });

        // The root is attached before the preview exists. The card is then placed in it as its
        // only child.
        windowManager.addView(rootLayout, layoutParams);
        preview = new CameraPreviewCard(context);
        rootLayout.removeAllViews();
        rootLayout.addView(preview);
        preview.setActionListener(new CameraPreviewCard.ActionListener() {
            @Override
            public void onResize(int width, int height) { updateSize(width, height); }

            @Override
            public void onAction(int action) {
                switch (action) {
                    case CameraPreviewCard.ActionListener.SWITCH_CAMERA:
                        if (cameraController != null) cameraController.switchCamera();
                        if (YoutubeManager.getInstance(context).isLive())
                            AnalyticsLogger.logEvent(context, "live_camera_wind_reverse");
                        break;
                    case CameraPreviewCard.ActionListener.CLOSE:
                        // The window is torn down before the events are posted, so listeners see
                        // isShowing return false.
                        CameraWindowManager.this.dismiss();
                        EventBus.getDefault().post(new RefreshCameraPreviewUI());
                        EventBus.getDefault().post(new ConnectionFlags());
                        if(YoutubeManager.getInstance(context).isLive())
                            AnalyticsLogger.logEvent(context, "live_camera_wind_close");
                        break;
                }
            }
        });

        // Releases a controller left from an earlier show before a new one replaces it.
        if (cameraController != null) cameraController.release();

        cameraController = new Camera1Impl(context);
        cameraController.setErrorListener(new Camera1Base.ErrorListener() {
            @Override public void onError(int what, int errType) {
                // Any camera error closes the window, updates the UI state through events, logs
                // the error type and shows a toast.
                CameraWindowManager.this.dismiss();
                EventBus.getDefault().post(new RefreshCameraPreviewUI());
                EventBus.getDefault().post(new ConnectionFlags());
                Bundle bundle = new Bundle();
                bundle.putInt("error_extra", errType);
                AnalyticsLogger.logEventWithParams(context, "camera_preview_error", bundle);
                Toast.makeText(context, context.getString(R.string.toast_camera_preview), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        // The texture view is set before start and startPreview so that the preview has a surface
        // to draw to.
        cameraController.setTextureView(preview.getTextureView());
        cameraController.start();
        cameraController.startPreview();
    }
}
