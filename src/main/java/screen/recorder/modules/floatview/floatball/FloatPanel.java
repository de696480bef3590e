/*
 * Square overlay window whose background is the config icon, centred on the screen size the
 * manager reports when it is attached. attachToWindow and detachFromWindow each act only once per
 * state change, so repeated calls are harmless.
 */
package screen.recorder.modules.floatview.floatball;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import screen.recorder.floatwindow.FloatManager;
import screen.recorder.floatwindow.FloatWindowParams;

/**
 * A square panel in the middle of the screen, drawn with the icon of its config.
 */
public class FloatPanel extends FrameLayout {
    private FloatManager manager;
    private FloatBallCfg config;
    private WindowManager.LayoutParams layoutParams;
    private boolean attached = false;

    public FloatPanel(Context context, FloatManager manager, FloatBallCfg config) {
        super(context);
        this.manager = manager;
        this.config = config;
        setBackground(config.icon);
        layoutParams = FloatWindowParams.createFloatParams(context);
        layoutParams.width = config.size;
        layoutParams.height = config.size;
        // Left and top gravity makes x and y count from the screen's top-left corner, which
        // getPoint assumes.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    public void attachToWindow(WindowManager windowManager) {
        if (!attached) {
            // The centre is computed only at attach time; a later change of screen size does not
            // move the panel until it is detached and attached again.
            Point point = getPoint();
            layoutParams.x = point.x;
            layoutParams.y = point.y;
            windowManager.addView(this, layoutParams);
            attached = true;
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }
    }

    public Point getPoint() {
        // With screen 1080 x 1920 and size 600: x = (1080 - 600) / 2 = 240, y = (1920 - 600) / 2 =
        // 660; a size larger than the screen gives negative values.
        return new Point((manager.screenWidth - config.size) / 2, (manager.screenHeight - config.size) / 2);
    }

    public int getSize() {
        return config.size;
    }
}
