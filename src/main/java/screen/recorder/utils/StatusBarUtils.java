package screen.recorder.utils;

import android.app.Activity;

/**
 * Colours the status bar of a screen.
 */
public class StatusBarUtils {

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
