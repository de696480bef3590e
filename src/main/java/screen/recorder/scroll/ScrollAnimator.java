/*
 * Drives a ScrollTarget frame by frame with a linear Scroller. Starting a scroll posts this
 * runnable, and each run reports the previous and current positions and then posts itself again.
 * When the Scroller finishes, onScrollFinished is called.
 */
package screen.recorder.scroll;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class ScrollAnimator implements Runnable {
    
    private Scroller scroller;
    
    private int lastX;
    private int lastY;
    
    private ScrollTarget target;
    
    public ScrollAnimator(ScrollTarget target) {
        this.target = target;
        scroller = new Scroller(target.getContext(), new LinearInterpolator());
    }
    
    public boolean isScrolling() {
        return !scroller.isFinished();
    }
    
    public void scrollBy(int dx, int dy, int duration) {
        // Starting at 0,0 makes positions relative: scrollBy(100, 0, 500) reports x rising from 0
        // toward 100, so new minus old in each onScrolled call is that frame's step.
        startScroll(0, 0, dx, dy, duration);
    }
    
    public void startScroll(int startX, int startY, int dX, int dY, int duration) {
        scroller.startScroll(startX, startY, dX, dY, duration);
        // Removing pending posts first keeps a single run chain alive when a new scroll starts
        // partway through an animation.
        target.removeCallbacks(this);
        target.post(this);
        lastX = startX;
        lastY = startY;
    }
    
    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            int dx = scroller.getCurrX();
            int dy = scroller.getCurrY();
            target.onScrolled(lastX, lastY, dx, dy);
            target.post(this);
            lastX = dx;
            lastY = dy;
        } else {
            target.removeCallbacks(this);
            target.onScrollFinished();
        }
    }

}
