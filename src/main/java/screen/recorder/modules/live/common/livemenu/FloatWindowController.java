/*
 * Process-wide holder for the two live overlay windows: a bubble view and a menu view, each with
 * its own params. The params are built once in the constructor and kept across hide and show, so
 * the bubble's position stays between sessions. show adds the menu window first and then the
 * bubble; hide removes the bubble and then the menu, and both calls do nothing when already in
 * that state.
 */
package screen.recorder.modules.live.common.livemenu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import screen.recorder.utils.DisplayUtils;

/**
 * Holds the two overlay windows of a live: the bubble (LiveFloatMainView) and its arc menu
 * (LiveFloatMenuView).
 */
public class FloatWindowController {

    /**
     * Single instance, created lazily under the class lock by getInstance.
     */
    private static FloatWindowController instance;

    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams floatParams;
    private final WindowManager.LayoutParams menuParams;
    private LiveFloatMenuView menuLayout;
    private LiveFloatMainView floatView;

    private FloatWindowController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatParams = createParams();
        // Starts at the right middle of the screen (the bubble's first position)
        floatParams.x = DisplayUtils.getScreenWidth(context);
        floatParams.y = DisplayUtils.getScreenHeight(context) / 2;
        menuParams = createParams();
        // Only the menu window dims what lies behind it.
        menuParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }

    public static synchronized FloatWindowController getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the calling
            // activity.
            instance = new FloatWindowController(context.getApplicationContext());
        }
        return instance;
    }

    private static WindowManager.LayoutParams createParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the app beneath; not touch modal, so touches
        // outside the window pass through; watch outside touch still delivers ACTION_OUTSIDE to
        // the window.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Left and top gravity makes x and y absolute offsets from the screen's top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return params;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * 1: the menu window's params; any other type: the bubble's.
     */
    public WindowManager.LayoutParams getLayoutParams(int type) {
        // Any value other than 1, including 0 or negative numbers, returns the bubble's params.
        return type == 1 ? menuParams : floatParams;
    }

    public LiveFloatMenuView getMenuLayout() {
        return menuLayout;
    }

    public FrameLayout getFloatView() {
        return floatView;
    }

    /**
     * Opens the menu window, then the bubble (the bubble lays the menu out around itself).
     */
    public void show() {
        // A showing bubble means both windows are up, so a second call adds nothing.
        if (floatView != null) {
            return;
        }
        menuLayout = new LiveFloatMenuView(context);
        // The menu registers before it is added and unregisters in hide before removal.
        menuLayout.register();
        windowManager.addView(menuLayout, menuParams);
        floatView = new LiveFloatMainView(context);
        // The bubble gets the shared params object itself, so moves it makes through them persist
        // in this singleton.
        floatView.setWindowParams(floatParams);
        windowManager.addView(floatView, floatParams);
    }

    public void hide() {
        if (floatView != null) {
            // The timer is stopped before the view is removed.
            floatView.stopRecordingTimer();
            windowManager.removeView(floatView);
            floatView = null;
        }
        if (menuLayout != null) {
            // The menu is unregistered and released before its window is removed.
            menuLayout.unregister();
            menuLayout.release();
            windowManager.removeView(menuLayout);
            menuLayout = null;
        }
    }
}
