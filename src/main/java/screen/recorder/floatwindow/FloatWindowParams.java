package screen.recorder.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * A utility class to create WindowManager.LayoutParams for floating windows.
 */
public class FloatWindowParams {

    /**
     * Create default float window parameters with standard settings
     *
     * @param context The context
     * @return WindowManager.LayoutParams configured for float windows
     */
    public static WindowManager.LayoutParams createFloatParams(Context context) {
        return createFloatParamsWithFlags(context, false);
    }

    /**
     * Create float window parameters with option to remove FLAG_NOT_FOCUSABLE
     *
     * @param context The context
     * @param focusable Whether the window may take focus
     * @return WindowManager.LayoutParams configured for float windows
     */
    public static WindowManager.LayoutParams createFloatParamsWithFlags(Context context, boolean focusable) {
        // NOT_FOCUSABLE keeps key and IME input with the app below. NOT_TOUCH_MODAL passes touches
        // outside the window through. WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
        // NO_LIMITS allows positions beyond the screen edges.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Set flags for the window behavior
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Remove NOT_FOCUSABLE flag if requested
        if (focusable) {
            // Clears only the NOT_FOCUSABLE bit and leaves the other three flags set.
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        // Set appropriate window type based on context and API level
        if (context != null && context instanceof Activity) {
            // An Activity context gets an in-app window tied to that activity, which needs no
            // overlay permission.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // One manufacturer, matched by Build.MANUFACTURER, keeps TYPE_PHONE in this API range
            // instead of TYPE_TOAST.
            if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            // From API 26, apps can add overlay windows only with TYPE_APPLICATION_OVERLAY.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Standard configuration
        params.format = PixelFormat.RGBA_8888;
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner of the screen.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        return params;
    }

    /**
     * Create zero-sized float window parameters
     *
     * @param context The context
     * @return WindowManager.LayoutParams configured for zero-sized windows
     */
    public static WindowManager.LayoutParams createZeroSizeParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // A zero-size window shows nothing and takes no touches, but is still attached to the
        // window manager.
        params.width = 0;
        params.height = 0;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;

        // Set appropriate window type based on context and API level
        if (context != null && context instanceof Activity) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Unlike createFloatParamsWithFlags, this has no manufacturer exception.
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return params;
    }
}
