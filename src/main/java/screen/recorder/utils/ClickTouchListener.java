package screen.recorder.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fires a long press after longPressDelay unless the finger lifts, moves more than touchSlop
 * pixels or the gesture is cancelled. On lift, a click fires only if no long press fired during
 * the gesture.
 */
final class ClickTouchListener implements View.OnTouchListener {
    final Handler handler;
    final boolean[] longPressed;
    final View.OnClickListener clickListener;
    final long longPressDelay;
    final View.OnLongClickListener longPressListener;
    final View view;

    private int downX;
    private int downY;
    private int touchSlop;
    private Runnable longPressRunnable;

    ClickTouchListener(Handler handler, boolean[] longPressed, View.OnClickListener clickListener, long longPressDelay, View.OnLongClickListener longPressListener, View view) {
        this.handler = handler;
        this.longPressed = longPressed;
        this.clickListener = clickListener;
        this.longPressDelay = longPressDelay;
        this.longPressListener = longPressListener;
        this.view = view;
        this.touchSlop = 10;
        this.longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Moving past the slop cancels only the pending long press. The flag stays false,
                // so the following ACTION_UP still delivers a click.
                if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                longPressed[0] = false;
                // Drops any runnable left over from an earlier gesture before posting a new one.
                handler.removeCallbacks(longPressRunnable);
                downX = x;
                downY = y;
                handler.postDelayed(longPressRunnable, longPressDelay);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture over: no long press and no click.
                handler.removeCallbacks(longPressRunnable);
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                //如果长按已触发，则不触发点击事件
                if (!longPressed[0] && clickListener != null) {
                    clickListener.onClick(v);
                }
                break;
        }
        // Every event is consumed, so the view's own click and long-click handling never runs.
        return true;
    }
}
