/*
 * Invisible overlay view added with zero-size params; its only other job is reading the platform's
 * status bar height from resources, with attach and detach each guarded by a flag so they run once
 * per state.
 */
package screen.recorder.modules.floatview.floatball;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import screen.recorder.floatwindow.FloatManager;
import screen.recorder.floatwindow.FloatWindowParams;

/**
 * An empty zero-size window that reports the height of the system status bar.
 */
public class FloatStatusBar extends View {
    private boolean attached = false;

    public FloatStatusBar(Context context, FloatManager manager) {
        super(context);
    }

    public void attachToWindow(WindowManager windowManager) {
        if (!attached) {
            // Zero-size params keep the window from covering anything.
            windowManager.addView(this, FloatWindowParams.createZeroSizeParams(getContext()));
            attached = true;
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }
    }

    public int getStatusBarHeight() {
        // Looks up the framework dimension by name; getIdentifier returns 0 when it is not found,
        // so the height falls back to 0.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }
}
