/*
 * Singleton that shows a full-screen, pass-through overlay FloatCountDownView above other windows
 * and removes it again. showCountDownView fills in the view's shared static winParams, adds the
 * view through WindowManager and starts its countdown animation. removeCountDownView cancels the
 * animation and detaches the view. Both methods test the single floatCountDownView field, so at
 * most one overlay is attached at a time.
 */
package screen.recorder.Thirdparty;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FloatCountDownManager {
    /**
     * Kept from the first getInstance call for the singleton's whole life; contexts passed to
     * later calls are ignored.
     */
    private Context mContext;

    private WindowManager windowManager;

    private FloatCountDownView floatCountDownView;

    private static FloatCountDownManager floatCountDownManager;

    private FloatCountDownManager(Context context) {
        mContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls can't create two managers.
     */
    public synchronized static FloatCountDownManager getInstance(Context context) {
        if (floatCountDownManager == null) {
            floatCountDownManager = new FloatCountDownManager(context);
        }
        return floatCountDownManager;
    }


    public void removeCountDownView() {
        if (floatCountDownView != null) {
            floatCountDownView.cancelCountDownAnimation();

            if (windowManager != null) {
                windowManager.removeView(floatCountDownView);
            }

            // Cleared so a later showCountDownView creates and attaches a fresh view.
            floatCountDownView = null;
        }
    }

    public void showCountDownView() {

        // Already showing: a repeated call is a no-op rather than adding a second window.
        if (floatCountDownView != null) {
            return;
        }

        floatCountDownView = new FloatCountDownView(mContext);
        // Touches pass through to what lies below and focus is never taken. FLAG_DIM_BEHIND is
        // paired with dimAmount 0 further down, so nothing is actually darkened.
        FloatCountDownView.winParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // From Android O, overlay windows over other apps must use TYPE_APPLICATION_OVERLAY; older
        // versions use the system error window type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FloatCountDownView.winParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            FloatCountDownView.winParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        FloatCountDownView.winParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        FloatCountDownView.winParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        FloatCountDownView.winParams.format = PixelFormat.RGBA_8888;
        FloatCountDownView.winParams.dimAmount = 0.0f;
        FloatCountDownView.winParams.alpha = 1.0f;

        if (floatCountDownView != null) {
            try {
                windowManager.addView(floatCountDownView, FloatCountDownView.winParams);
            } catch (RuntimeException e) {
                // The window was refused (no overlay permission): the view is not attached, so it
                // is forgotten and a later show can try again.
                floatCountDownView = null;
                throw e;
            }
            // The animation starts only after addView has succeeded.
            floatCountDownView.startCountDownAnimation();
        }
    }
}
