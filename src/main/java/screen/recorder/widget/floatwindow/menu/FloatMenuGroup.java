package screen.recorder.widget.floatwindow.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import screen.recorder.floatwindow.FloatManager;
import screen.recorder.floatwindow.FloatWindowParams;

/**
 * The menu opened from the float ball: one row per FloatMenuItem, shown in its own overlay
 * window. A touch outside the window closes it.
 */
public class FloatMenuGroup extends LinearLayout {
    private FloatManager manager;
    private MenuItemSize itemSize;
    private LinkedHashMap<Integer, ImageView> menuMap = new LinkedHashMap<>();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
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
        ImageView view = new ImageView(getContext());
        view.setImageResource(item.drawableRes);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onAction();
            }
        });
        addView(view, new LayoutParams(itemSize.width, itemSize.height));
        menuMap.put(item.id, view);
    }

    public LinkedHashMap<Integer, ImageView> getMenuMap() {
        return menuMap;
    }

    public void attachToWindow(WindowManager windowManager) {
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
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            closeMenu();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
