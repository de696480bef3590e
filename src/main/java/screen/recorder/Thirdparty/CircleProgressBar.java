/*
 * Spinner in the platform's default progress bar style: it is set indeterminate when created and
 * again when a view animation on it starts, and determinate when one ends.
 */
package screen.recorder.Thirdparty;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A round spinner that turns only between onAnimationStart() and onAnimationEnd().
 */
public class CircleProgressBar extends ProgressBar {

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        setIndeterminate(true);
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        // Switching to determinate stops the spinning once the animation is over.
        setIndeterminate(false);
    }
}
