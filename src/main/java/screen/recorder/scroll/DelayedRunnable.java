/*
 * Runnable that posts itself on a View at most once at a time and tracks whether a post is
 * pending; subclasses supply doWork.
 */
package screen.recorder.scroll;

import android.view.View;

public abstract class DelayedRunnable implements Runnable{

    private boolean scheduled;
    
    public void postDelayed(View view, int delay) {
        if (!scheduled) {
            view.postDelayed(this, delay);
            scheduled = true;
        }
    }
    
    public void cancel(View view) {
        scheduled = false;
        view.removeCallbacks(this);
    }
    
    @Override
    public final void run() {
        doWork();
        // The flag clears only after doWork returns, so a postDelayed call made from inside doWork
        // is ignored.
        scheduled = false;
    }
    
    abstract public void doWork();
    
}
