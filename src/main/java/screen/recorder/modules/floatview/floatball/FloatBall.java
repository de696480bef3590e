/*
 * Overlay ball in its own window whose position lives in layoutParams x and y, starting at the
 * vertical middle of the edge its config names. A touch past the system slop drags it; releasing a
 * drag hands the horizontal slide to the nearest side edge to a ScrollAnimator, which reports each
 * step back through onScrolled. A touch without a drag counts as a click and calls the manager's
 * refreshMenuVisibility. Each position change goes to the window manager only while the ball is
 * attached, so the params can be set before attachToWindow and applied when the view is added.
 */
package screen.recorder.modules.floatview.floatball;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.floatwindow.FloatWindowParams;
import screen.recorder.scroll.ScrollAnimator;
import screen.recorder.scroll.ScrollTarget;

/**
 * The float ball: dragged anywhere, it slides back to the nearest side edge when released; a tap
 * opens the menu of the manager.
 */
public class FloatBall extends FrameLayout implements ScrollTarget {
    private FloatManager manager;
    private FloatBallCfg config;
    private ImageView imageView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ScrollAnimator scrollAnimator;
    /**
     * True between addView and removeView; guards both against running twice and gates
     * updateLayout.
     */
    private boolean attached = false;
    /**
     * Set from outside through setAnimating; while true every touch is consumed and ignored.
     */
    private boolean animating = false;
    /**
     * Becomes true once a move passes touchSlop within one gesture and stays true until the next
     * ACTION_DOWN.
     */
    private boolean dragging = false;
    private int touchSlop;
    /**
     * Finger position in raw screen coordinates at ACTION_DOWN.
     */
    private float downRawX, downRawY;
    /**
     * Window position at ACTION_DOWN; drags add the finger offset to it.
     */
    private int downX, downY;

    public FloatBall(Context context, FloatManager manager, FloatBallCfg config) {
        super(context);
        this.manager = manager;
        this.config = config;
        imageView = new ImageView(context);
        imageView.setImageDrawable(config.icon);
        addView(imageView, new LayoutParams(config.size, config.size));
        TextView label = new TextView(context);
        label.setText(R.string.float_ball_menu);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(config.size, config.size));
        layoutParams = FloatWindowParams.createFloatParams(context);
        layoutParams.width = config.size;
        layoutParams.height = config.size;
        scrollAnimator = new ScrollAnimator(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Runs before the view is attached, so updateLayout skips the window call and only the
        // params are set.
        resetPosition();
    }

    public void attachToWindow(WindowManager windowManager) {
        this.windowManager = windowManager;
        // The window manager is kept even when already attached, so later updateLayout calls use
        // the latest one passed in.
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

    public void onRecordingStarted() {
        imageView.setImageResource(R.drawable.icon_float_ball_recording);
    }

    public void onRecordingStopped() {
        imageView.setImageDrawable(config.icon);
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public int getSize() {
        return config.size;
    }

    public void resetPosition() {
        // With screenWidth 1080, screenHeight 1920 and size 120 on the right edge: x = 1080 - 120
        // = 960, y = (1920 - 120) / 2 = 900; LEFT_CENTER gives x = 0.
        layoutParams.x = config.gravity == FloatBallCfg.Gravity.LEFT_CENTER ? 0 : manager.screenWidth - config.size;
        layoutParams.y = (manager.screenHeight - config.size) / 2;
        updateLayout();
    }

    /**
     * Keeps the ball inside the screen (which changes on rotation) and moves it to the nearest edge.
     */
    public void relocate() {
        // Clamps y to 0..screenHeight - size so the ball stays fully on screen after the height
        // changes.
        layoutParams.y = Math.max(0, Math.min(layoutParams.y, manager.screenHeight - config.size));
        // Chooses the edge by the ball's centre: with width 1080 and size 120, x = 400 gives
        // centre 460 < 540, so x becomes 0; x = 500 gives 560, so x becomes 960.
        layoutParams.x = layoutParams.x + config.size / 2 < manager.screenWidth / 2 ? 0 : manager.screenWidth - config.size;
        updateLayout();
    }

    private void updateLayout() {
        // Before attachToWindow or after detachFromWindow only the params change; the window is
        // updated once the view is added with them.
        if (attached && windowManager != null) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = layoutParams.x;
                downY = layoutParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Once dragging starts, later moves follow the finger even if it comes back within
                // the slop.
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    // Adds the total offset since ACTION_DOWN to the starting position instead of
                    // summing per-move steps, so rounding does not build up; (int) truncates
                    // toward zero.
                    layoutParams.x = downX + (int) dx;
                    layoutParams.y = downY + (int) dy;
                    updateLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both ACTION_UP and ACTION_CANCEL snap after a drag; a cancel without a drag does
                // nothing.
                if (dragging) {
                    int centerX = layoutParams.x + config.size / 2;
                    int targetX = centerX < manager.screenWidth / 2 ? 0 : manager.screenWidth - config.size;
                    // Only x moves (dy is 0), from the current position to the chosen edge over a
                    // duration of 200; the ball keeps its released y even if off screen.
                    scrollAnimator.startScroll(layoutParams.x, layoutParams.y, targetX - layoutParams.x, 0, 200);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap with no drag is a click; this is the only place performClick is called
                    // from touch.
                    performClick();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // The click's whole effect is handed to the manager.
        manager.refreshMenuVisibility();
        return true;
    }

    @Override
    public void onScrolled(int oldX, int oldY, int newX, int newY) {
        // Applies each animator step to the window position, so the ball slides rather than jumps.
        layoutParams.x = newX;
        layoutParams.y = newY;
        updateLayout();
    }

    @Override
    public void onScrollFinished() {
    }
}
