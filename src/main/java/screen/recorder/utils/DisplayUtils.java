/*
 * Reads display figures either from the context's resource metrics, which describe the app's area,
 * or from the window manager's default display, which gives the full panel and rotation.
 * getScreenDensityDpi, getRotation and getTitleBarHeight only forward to other methods here. The
 * status bar height comes from a platform dimension looked up by name.
 */
package screen.recorder.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes, density and rotation.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.625 is 26.25, plus 0.5
        // is 26.75, cast to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        // Resource metrics follow the current orientation and can be smaller than
        // getFullScreenWidth.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The whole display, system bars included. */
    public static int getFullScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getFullScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics fills the given object in place with the physical size, system bars
        // included.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getDensityDpi(Context context) {
        // A density bucket value, such as 160 for mdpi or 480 for xxhdpi.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getScreenDensityDpi(Context context) {
        return getDensityDpi(context);
    }

    public static boolean isScreenLandscape(Context context) {
        // Portrait and undefined orientation both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** One of Surface.ROTATION_0 .. ROTATION_270. */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Rotation of the default display, whichever display the context belongs to.
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static int getRotation(Context context) {
        return getDisplayRotation(context);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimension by name; a lookup that finds nothing returns 0, which
        // gives a height of 0 below.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** A float window's touch y is offset by the bar above the app's area, the status bar. */
    public static int getTitleBarHeight(Context context) {
        return getStatusBarHeight(context);
    }
}
