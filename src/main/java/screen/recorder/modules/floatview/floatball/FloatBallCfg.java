/*
 * Settings a float window is built with: its side in pixels (used for both width and height), its
 * icon, the edge it starts on, and an autoHide flag.
 */
package screen.recorder.modules.floatview.floatball;

import android.graphics.drawable.Drawable;

/**
 * Size, icon and start edge of a float view.
 */
public class FloatBallCfg {
    public enum Gravity {
        LEFT_CENTER, RIGHT_CENTER
    }

    public int size;
    public Drawable icon;
    /**
     * Defaults to the right edge; FloatBall treats any value but LEFT_CENTER as the right.
     */
    public Gravity gravity = Gravity.RIGHT_CENTER;
    /**
     * True unless setAutoHide turns it off.
     */
    public boolean autoHide = true;

    public FloatBallCfg(int size, Drawable icon) {
        this.size = size;
        this.icon = icon;
    }

    public FloatBallCfg(int size, Drawable icon, Gravity gravity) {
        this(size, icon);
        this.gravity = gravity;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }
}
