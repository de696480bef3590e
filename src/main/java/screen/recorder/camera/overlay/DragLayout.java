/*
 * Serves as the root of the overlay window. It turns touches into window positions and passes
 * release and configuration-change events to a single DragListener. A move is reported only once
 * the finger is more than 20px from the down point on either axis. The position is the raw screen
 * point minus the down offset inside the view, with the status bar height also removed. For
 * example, a down at (30, 40) with the finger at raw (330, 540) and a 60px status bar gives (300,
 * 440).
 */
package screen.recorder.camera.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import screen.recorder.utils.DisplayUtils;

public class DragLayout extends FrameLayout {
    private float downX, downY, rawX, rawY;
    private DragListener listener;

    public static final int ON_MOVE = 2;

    public interface DragListener {
        void onDrag(int dragEvent, int x, int y);
        void onRelease();
        void onConfigurationChanged(Configuration config);
    }

    private Context context;

    public DragLayout(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Rotations are forwarded so that the owner can reorient the camera preview.
     */
    @Override protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (listener != null) listener.onConfigurationChanged(configuration);
    }

    @Override public boolean onTouchEvent(MotionEvent touchEvent) {
        rawX = touchEvent.getRawX();
        // The status bar height is subtracted so that y lines up with the window's top-gravity
        // frame.
        rawY = touchEvent.getRawY() - DisplayUtils.getStatusBarHeight(context);
        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = touchEvent.getX();
                downY = touchEvent.getY();
                return false;

            case MotionEvent.ACTION_MOVE:
                // Only move the window once the finger has left a 20px box around the down point
                if (downY - touchEvent.getY() > 20 || downY - touchEvent.getY() < -20 ||
                        downX - touchEvent.getX() > 20 || downX - touchEvent.getX() < -20) {
                    if (listener != null)
                        listener.onDrag(ON_MOVE, (int) (rawX - downX), (int) (rawY - downY));
                }
                break;

            case MotionEvent.ACTION_UP:
                if (downY - touchEvent.getY() > 20 || downY - touchEvent.getY() < -20 ||
                        downX - touchEvent.getX() > 20 || downX - touchEvent.getX() < -20) {
                    // After a drag, the down point is reset to 0,0 before the next gesture records
                    // a new one.
                    downY = 0;
                    downX = 0;
                }

                // onRelease is called on every up, whether or not the finger moved past the
                // threshold.
                if (listener != null) listener.onRelease();
                break;
        }
        return false;
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }
}
