/*
 * Moves a view along a straight line while spinning it about its own centre, with both motions
 * driven by the same interpolated time.
 */
package screen.recorder.widget.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by the given deltas while turning it around its centre.
 */
public class TranslateRotateAnimation extends Animation {
    private float fromXDelta, toXDelta, fromYDelta, toYDelta, fromDegrees, toDegrees;
    private float pivotX, pivotY;

    public TranslateRotateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
                                    float fromDegrees, float toDegrees) {
        this.fromXDelta = fromXDelta;
        this.toXDelta = toXDelta;
        this.fromYDelta = fromYDelta;
        this.toYDelta = toYDelta;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The framework calls initialize with the view's size before any frame is drawn, so the
        // pivot is the view's centre: a 100×60 view turns about (50, 30).
        pivotX = width * 0.5f;
        pivotY = height * 0.5f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = fromXDelta + (toXDelta - fromXDelta) * interpolatedTime;
        float dy = fromYDelta + (toYDelta - fromYDelta) * interpolatedTime;
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        // setRotate replaces the matrix on each frame, and postTranslate is applied after the
        // turn, so the shift itself is not rotated. At time 0.5, a move from 0 to 100 gives dx 50,
        // and a turn from 0 to 360 gives 180 degrees.
        t.getMatrix().setRotate(degrees, pivotX, pivotY);
        t.getMatrix().postTranslate(dx, dy);
    }
}
