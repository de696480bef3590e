/*
 * Places child views on an arc or full circle around a movable centre and animates them between a
 * collapsed state, where every child sits at the centre, and an expanded state on the arc.
 * onMeasure derives the radius from the angle span, child count and child size, sizes the view as
 * a square and measures each child to childSize. onLayout recomputes the centre with setPosition
 * and steps each child's angle from startAngle at either the radius or 0. toggle animates each
 * child toward the opposite state with staggered offsets and then flips expanded. When the last
 * child in the stagger order finishes, the animations are cleared, layout is requested so the real
 * positions match, and the listener is told.
 */
package screen.recorder.modules.floatwindow;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BaseInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import screen.recorder.R;
import screen.recorder.widget.anim.TranslateRotateAnimation;
import screen.recorder.layout.DensityUtils;

public class PathMenuLayout extends ViewGroup {

    /**
     * Computed in onMeasure; used as the expanded distance from the centre and in the centre
     * offsets of setPosition.
     */
    private  int radius;
    /**
     * Called once per animated toggle, after the last staggered child finishes.
     */
    OnAllAnimationsEndListener listener = null;
    /**
     * Static, so each constructor overwrites it for all instances; onMeasure uses it only to
     * convert 70dp to pixels.
     */
    private static Context appContext;
    /**
     * Added to childSize when spacing neighbours, and doubled in getRadiusAndPadding.
     */
    private  int padding = 5;
    /**
     * Degrees with y pointing down: 90 is straight down, 180 is left and 270 is up, so the default
     * 90 to 270 span covers the left half.
     */
    private  float startAngle = 90;
    private  float endAngle = 270;
    private  boolean expanded = false;
    /**
     * Default 6 moves the centre right of the view's middle by radius plus twice the padding,
     * which leaves room for the default left-facing arc.
     */
    private  int position = 6;
    private  int centerX = 0;
    private  int centerY = 0;
    /**
     * Read from the layout attributes and clamped to at least 0; every child is measured to
     * exactly this size.
     */
    private int childSize;
    public PathMenuLayout(Context context) {
        super(context);
        appContext = context;
    }

    public PathMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (null != attrs) {
            // Styleable indexes are read directly: 0 is the child size, 1 the start angle and 2
            // the end angle, with defaults matching the field initialisers.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ArcLayout, 0,
                    0);
            startAngle = a.getFloat(1, 90);
            endAngle = a.getFloat(2, 270);
            childSize = Math.max(a.getDimensionPixelSize(0, 0), 0);
            a.recycle();
        }
        appContext = context;
    }

    /**
     * Sets the chord between neighbours (2r·sin(step/2)) to childSize+padding and solves for r.
     * For example, a 180° span with 3 children, a child size of 40 and padding of 5 gives a 90°
     * step and a 45° half-step. The integer division gives 45/2 = 22, and 22/sin45° ≈ 31. The
     * result is then raised to the floor value (70dp). Fewer than two children return the floor
     * directly.
     */
    private static int calculateRadius(final float angleRange, final int childCount,
                                       final int childSize, final int padding, final int angleCorrection) {
        if (childCount < 2) {
            return angleCorrection;
        }
        double radius;
        final float perAngle;
        if (angleRange == 360) {

            // A full circle divides by the child count so the last child does not land on the
            // first; a partial arc uses count-1 so the two ends sit on both limits.
            perAngle = angleRange / childCount;
        } else {// part of circle
            perAngle = angleRange / (childCount - 1);
        }
        final float relativeAngle = perAngle / 2;
        radius = (childSize + padding) / 2
                / sin(toRadians(relativeAngle));
        return Math.max((int) radius, angleCorrection);
    }

    /**
     * When expanded, indexes count from the end: with 4 children, index 0 maps to 3.
     */
    private static int getReversedIndex(final boolean expanded,
                                        final int childCount, final int index) {
        final int reversedIndex;
        if (expanded) {
            reversedIndex = (childCount - 1) - index;
        } else {
            reversedIndex = index;
        }
        return reversedIndex;
    }

    /**
     * The stagger step is delayPercent×duration. A child's linear offset is divided by the total
     * span and passed through the interpolator, then scaled back. For example, with 0.1 and 100 ms
     * the step is 10. With 4 children at reversed index 1, that gives offset 10 out of a span of
     * 40, a point of 0.25, an accelerate value of 0.0625 and a delay of 2 ms.
     */
    private static long computeDelay(final int childCount, boolean expanded,
                                     final int index, final float delayPercent, final long duration,
                                     final Interpolator interpolator) {
        final long delay;
        final float delayAmount = delayPercent * duration;
        final int reversedIndex = getReversedIndex(expanded, childCount, index);
        final long startOffset = (long) (delayAmount * reversedIndex);
        final float totalDelay = delayAmount * childCount;

        final float delayPoint = startOffset / totalDelay;
        delay = (long) (totalDelay * interpolator.getInterpolation(delayPoint));
        return delay;
    }

    /**
     * Puts the child's centre at polar (radius, angle) from the centre; +sin on y makes angles
     * grow clockwise on screen. For example, centre (100,100), radius 50, angle 180 and size 40
     * give Rect(30,80,70,120).
     */
    private static Rect computeChildFrame(final int centerX, final int centerY,
                                          final int radius, final float angle, final int childSize) {
        double tempCos = cos(toRadians(angle));
        double tempSin = sin(toRadians(angle));
        final double childXCenter = centerX + radius * tempCos;
        final double childYCenter = centerY + radius * tempSin;
        final int childLeft = (int) (childXCenter - childSize / 2);
        final int childTop = (int) (childYCenter - childSize / 2);
        final int childRight = (int) (childXCenter + childSize / 2);
        final int childBottom = (int) (childYCenter + childSize / 2);
        return new Rect(childLeft, childTop, childRight, childBottom);
    }

    private static Animation createTranslateRotateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long startOffset, long duration, Interpolator interpolator) {
        // Starts at a zero offset with the target deltas and 0 and 720 as the last two arguments.
        // Fill-after keeps the end frame until onAnimationsEnd clears it.
        Animation animation = new TranslateRotateAnimation(0 ,toXDelta,0, toYDelta,0 ,720);
        animation.setStartOffset(startOffset);
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        animation.setFillAfter(true);

        return animation;
    }

    private static Animation createCombinedAnim(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long startOffset, long duration, Interpolator interpolator) {
        // false lets the contained animation keep its own interpolator. The single animation waits
        // startOffset plus half the duration and runs for the other half; with 100 ms, that is
        // offset+50 for 50 ms.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);

        long translateDuration = duration / 2;
        Animation translateAnimation = new TranslateRotateAnimation(0 ,toXDelta,0, toYDelta,360 ,720);
        translateAnimation.setStartOffset(startOffset + translateDuration);
        translateAnimation.setDuration(duration - translateDuration);
        translateAnimation.setInterpolator(interpolator);
        translateAnimation.setFillAfter(true);
        animationSet.addAnimation(translateAnimation);

        return animationSet;
    }

    private void animateChild(final View view, final int index,
                              final long delay) {

        // Read before toggle flips expanded: a currently expanded menu animates toward radius 0,
        // and a collapsed one toward the full radius.
        final boolean reverse = expanded;

        // Recomputes the centre from the current size and the position handed to toggle.
        setPosition(position);
        final int radius = reverse ? 0 : this.radius;

        final int childCount = getChildCount();

        final float perAngle;
        if (Math.abs(endAngle - startAngle) == 360) {
            perAngle = (endAngle - startAngle) / childCount;
        } else {
            // One child on a partial arc has no gap; it goes to startAngle, as in onLayout.
            perAngle = (endAngle - startAngle) / Math.max(childCount - 1, 1);
        }
        final float fromDegrees = startAngle + perAngle * index;

        final Rect childFrame = computeChildFrame(centerX, centerY, radius,
                fromDegrees, childSize);
        // Deltas are measured from where the child is currently laid out, which is its pre-toggle
        // position.
        final int toXDelta = childFrame.left - view.getLeft();
        final int toYDelta = childFrame.top - view.getTop();

        final BaseInterpolator interpolator;
        // From API 22 on, expanding overshoots with a tension of 1.5 and collapsing accelerates;
        // older versions accelerate in both directions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            interpolator = expanded ? new AccelerateInterpolator()
                    : new OvershootInterpolator(1.5f);
        } else {
            interpolator = new AccelerateInterpolator();
        }
        final float delayPercent = 0.1f;
        final long offset = computeDelay(childCount, expanded, index,
                delayPercent, delay, interpolator);
        final Animation animation;
        // Collapsing uses the half-delayed combined animation; expanding uses the full-length one.
        if (expanded) {
            animation = createCombinedAnim(0, toXDelta, 0, toYDelta, offset, delay, interpolator);
        } else {
            animation = createTranslateRotateAnimation(0, toXDelta, 0, toYDelta, offset, delay, interpolator);
        }
        // Uses the same reversed index as computeDelay; only the child whose reversed index is
        // childCount-1 triggers the cleanup.
        final boolean isLast = getReversedIndex(reverse, childCount, index) == childCount - 1;
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isLast) {
                    // Queues the cleanup on the view's message queue rather than running it inside
                    // this end callback.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onAnimationsEnd();
                        }
                    }, 0);
                }
            }
        });
        view.setAnimation(animation);
    }

    /**
     * Clearing the animations drops the fill-after frames. requestLayout then places children for
     * the already flipped expanded flag before the listener runs.
     */
    private void onAnimationsEnd() {
        // Clear all the animations
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            child.clearAnimation();
        }
        requestLayout();
        if (null != listener) {
            listener.onAllAnimationsEnd();
        }
    }

    /**
     * position is always stored, but the centre update and relayout happen only when an angle
     * actually changes.
     */
    public void setAngleRange(final float startAngle, final float endAngle,int position) {
        this.position = position;
        if (this.startAngle != startAngle || this.endAngle != endAngle) {
            this.startAngle = startAngle;
            this.endAngle = endAngle;
            setPosition(position);
            requestLayout();
        }
    }

    // Positions 1-9 place the arc centre on a 3x3 grid around the view centre.
    public void setPosition(int position) {
        // Uses the current width and height, which are 0 before the first layout. Values outside 1
        // to 9 leave the centre as it was. For example, with position 6, width 200, radius 70 and
        // padding 5, centerX is 100+80 = 180.
        switch (position) {
            case 1:
                centerX = getWidth() / 2 - getRadiusAndPadding();
                centerY = getHeight() / 2 - getRadiusAndPadding();
                break;
            case 2:
                centerX = getWidth() / 2;
                centerY = getHeight() / 2 - getRadiusAndPadding();
                break;
            case 3:
                centerX = getWidth() / 2 + getRadiusAndPadding();
                centerY = getHeight() / 2 - getRadiusAndPadding();
                break;
            case 4:
                centerX = getWidth() / 2 - getRadiusAndPadding();
                centerY = getHeight() / 2;
                break;
            case 5:
                centerX = getWidth() / 2;
                centerY = getHeight() / 2;
                break;
            case 6:
                centerX = getWidth() / 2 + getRadiusAndPadding();
                centerY = getHeight() / 2;
                break;
            case 7:
                centerX = getWidth() / 2 - getRadiusAndPadding();
                centerY = getHeight() / 2 + getRadiusAndPadding();
                break;
            case 8:
                centerX = getWidth() / 2;
                centerY = getHeight() / 2 + getRadiusAndPadding();
                break;
            case 9:
                centerX = getWidth() / 2 + getRadiusAndPadding();
                centerY = getHeight() / 2 + getRadiusAndPadding();
                break;
        }
    }

    private int getRadiusAndPadding() {
        return radius + padding * 2;
    }

    /**
     * Animations are planned from the old expanded state, and then the flag flips. With animation,
     * the layout positions stay at the old state until onAnimationsEnd; without it, relayout
     * happens at once. Each child animates over 100 ms.
     */
    public void toggle(boolean animate, int position) {
        this.position  = position;
        if (animate) {
            final int childCount = getChildCount();
            final long baseDelay = 100;
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                animateChild(child, i, baseDelay);
            }
        }
        expanded = !expanded;
        if (!animate) {// no animation, just request layout
            requestLayout();
        }
        invalidate();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getChildSize() {
        return childSize;
    }

    public int getRadius() {
        return radius;
    }

    public interface OnAllAnimationsEndListener {
        void onAllAnimationsEnd();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t,
                            final int r, final int b) {
        setPosition(position);
        // Collapsed children all stack on the centre.
        final int radius = expanded ? this.radius : 0;
        final int childCount = getChildCount();
        final float perAngle;
        // The step is taken as a positive value, so angles always increase from startAngle here.
        if (Math.abs(endAngle - startAngle) == 360) {
            perAngle = Math.abs(endAngle - startAngle) / childCount;
        } else {
            perAngle = Math.abs(endAngle - startAngle) / (childCount - 1);
        }
        float angle = startAngle;
        for (int i = 0; i < childCount; i++) {
            final Rect childFrame = computeChildFrame(centerX, centerY, radius, angle,
                    childSize);
            final View child = getChildAt(i);
            angle += perAngle;
            child.layout(childFrame.left, childFrame.top, childFrame.right,
                    childFrame.bottom);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        final float angleAbs = Math.abs(endAngle - startAngle);
        // The floor of 70dp is converted to pixels through the shared static context.
        radius =calculateRadius(angleAbs, getChildCount(), childSize, padding,
                DensityUtils.dpToPx(appContext, 70f));
        // The square size ignores the incoming specs: for example, radius 70, child size 40 and
        // padding 5 give 140+40+5+20 = 205.
        final int layoutSize = radius * 2     +childSize+ padding+20;
        setMeasuredDimension(layoutSize, layoutSize);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // Measure the child
            final int childSpec = MeasureSpec.makeMeasureSpec(childSize,
                    MeasureSpec.EXACTLY);
            child.measure(childSpec, childSpec);
        }
    }

    /**
     * set the children view size. default 0
     *
     * @param childSize
     */
    public void setChildSize(final int childSize) {
        // Negative sizes are ignored silently, and an unchanged size does not trigger a layout.
        if (this.childSize != childSize) {
            if (childSize >= 0) {
                this.childSize = childSize;
                requestLayout();
            }
        }
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    public void setOnListenerAllAnimationsEnd(OnAllAnimationsEndListener l){
        listener = l;
    }
}
