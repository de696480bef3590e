/*
 * Makes one view report both taps and long presses through a single touch listener, which shares a
 * one-slot boolean array with its delayed long-press task.
 */
package screen.recorder.utils;

import android.os.Handler;
import android.view.View;

public class ClickLongPressBinder {

    public static void setClickAndLongPressListener(
            Handler handler,
            final View view,
            final View.OnClickListener clickListener,
            final View.OnLongClickListener longPressListener,
            final long longPressDelay) {

        final boolean[] longPressed = new boolean[1];
        view.setOnTouchListener(new ClickTouchListener(handler, longPressed, clickListener, longPressDelay, longPressListener, view));
    }
}
