/*
 * The first three methods match View's signatures, so a View subclass only needs to add the two
 * scroll callbacks.
 */
package screen.recorder.scroll;

import android.content.Context;

public interface ScrollTarget {
    Context getContext();
    boolean removeCallbacks(Runnable runnable);
    boolean post(Runnable runnable);
    void onScrolled(int oldX, int oldY, int newX, int newY);
    void onScrollFinished();
}
