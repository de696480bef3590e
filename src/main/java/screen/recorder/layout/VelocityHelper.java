/*
 * Wraps a VelocityTracker that is created on the first added event and computes fling velocities
 * in pixels per second, capped at the system maximum. Call addEvent before computeVelocity and the
 * getters. Call reset to recycle the tracker, and the next event then obtains a new one.
 */
package screen.recorder.layout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class VelocityHelper {
    private VelocityTracker tracker;
    private int maxVelocity;
    private int minVelocity;
    
    public VelocityHelper(Context context) {
        maxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }
    
    public void addEvent(MotionEvent event) {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(event);
    }
    
    public void computeVelocity() {
        tracker.computeCurrentVelocity(1000, maxVelocity);
    }
    
    public int getMinFlingVelocity() {
        // Never returns less than 1000: a system minimum of 50 yields 1000, while 1200 is returned
        // as is.
        return minVelocity < 1000 ? 1000 : minVelocity;
    }
    
    public float getXVelocity() {
        return tracker.getXVelocity();
    }
    
    public float getYVelocity() {
        return tracker.getYVelocity();
    }
    
    public void reset() {
        if (null != tracker) {
            tracker.clear();
            tracker.recycle();
            tracker = null;
        }
    }
}
