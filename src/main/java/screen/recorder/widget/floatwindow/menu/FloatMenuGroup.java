/*
 * Builds a vertical overlay menu from menu items and shows or hides it as its own window. addItem
 * turns each item into a white row of icon plus label; tapping either runs the item's action. The
 * icon view is recorded by item id, so callers can later swap icons through getMenuMap.
 * attachToWindow remembers the window manager, so closeMenu, which an outside touch triggers, can
 * remove the view. release empties the rows and drops the references.
 */
package screen.recorder.widget.floatwindow.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import screen.recorder.R;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.floatwindow.FloatWindowParams;

/**
 * The menu opened from the float ball: one row per FloatMenuItem, shown in its own overlay
 * window. A touch outside the window closes it.
 */
public class FloatMenuGroup extends LinearLayout {
    private FloatManager manager;
    private MenuItemSize itemSize;
    /**
     * Keeps the order of the addItem calls. A repeated id replaces the stored icon, while the
     * earlier row stays in the layout.
     */
    private LinkedHashMap<Integer, ImageView> menuMap = new LinkedHashMap<>();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Keeps addView and removeView paired, so repeated attach or detach calls do nothing.
     */
    private boolean attached = false;

    public FloatMenuGroup(Context context, FloatManager manager, MenuItemSize itemSize) {
        super(context);
        this.manager = manager;
        this.itemSize = itemSize;
        setOrientation(VERTICAL);
        layoutParams = FloatWindowParams.createFloatParams(context);
        layoutParams.gravity = Gravity.CENTER;
    }

    public void clearItems() {
        removeAllViews();
        menuMap.clear();
    }

    public void addItem(final FloatMenuItem item) {
        // Declared before the icon because the icon's setImageResource override writes into it.
        final TextView label = new TextView(getContext());
        // The word beside the icon follows the icon, so pause and resume read right.
        ImageView view = new ImageView(getContext()) {
            @Override
            public void setImageResource(int resId) {
                super.setImageResource(resId);
                // Only icons that wordFor knows change the text; any other icon leaves the label
                // as it was.
                if (wordFor(resId) != 0) {
                    label.setText(wordFor(resId));
                }
            }
        };
        view.setImageResource(item.drawableRes);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onAction();
            }
        };
        view.setOnClickListener(listener);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.WHITE);
        // The row shares the icon's listener, so a tap anywhere on the row runs the same action.
        row.setOnClickListener(listener);
        label.setTextColor(0xFF212121);
        // The gap between icon and text is a quarter of the row height, e.g. 12 px for a 48 px
        // row. The icon itself is a square whose side is the row height.
        label.setPadding(itemSize.height / 4, 0, 0, 0);
        row.addView(view, new LayoutParams(itemSize.height, itemSize.height));
        row.addView(label);
        addView(row, new LayoutParams(itemSize.width, itemSize.height));
        menuMap.put(item.id, view);
    }

    /**
     * Maps an icon resource to the string shown beside it, or returns 0 for an icon with no word.
     */
    private static int wordFor(int drawableRes) {
        switch (drawableRes) {
            case R.drawable.icon_float_ball_recording: return R.string.re_noti_recording_error;
            case R.drawable.icon_float_ball_screenshot: return R.string.re_noti_screenshot;
            case R.drawable.icon_float_ball_tools: return R.string.re_noti_tools;
            case R.drawable.icon_float_ball_app: return R.string.re_noti_close;
            case R.drawable.icon_float_ball_pause: return R.string.re_noti_pause_recording;
            case R.drawable.icon_float_ball_resume: return R.string.re_noti_resume_recording;
            case R.drawable.icon_float_ball_stop: return R.string.re_noti_stop_recording;
            default: return 0;
        }
    }

    public LinkedHashMap<Integer, ImageView> getMenuMap() {
        return menuMap;
    }

    public void attachToWindow(WindowManager windowManager) {
        // Stored even when the view is already attached, so closeMenu uses the most recently
        // passed manager.
        this.windowManager = windowManager;
        if (!attached) {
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

    public void closeMenu() {
        if (windowManager != null) {
            detachFromWindow(windowManager);
        }
    }

    public void release() {
        clearItems();
        windowManager = null;
        manager = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An outside touch closes the menu and is consumed; other events get the default
        // LinearLayout handling.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            closeMenu();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
