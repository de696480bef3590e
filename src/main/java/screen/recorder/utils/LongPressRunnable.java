/*
 * The delayed long-press task for ClickTouchListener. When a long-press listener exists, it sets
 * the shared flag first, so the following lift fires no click, then calls the listener.
 */
package screen.recorder.utils;

class LongPressRunnable implements Runnable {
    final ClickTouchListener touchListener;

    LongPressRunnable(ClickTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        if (touchListener.longPressListener != null) {
            touchListener.longPressed[0] = true;
            touchListener.longPressListener.onLongClick(touchListener.view);
        }
    }
}
