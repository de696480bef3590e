/*
 * A ViewGroup that places its children at evenly spaced angles on an arc, then animates them
 * between the arc's center and their slots. onMeasure derives a radius wide enough that neighbours
 * don't overlap and sizes the view as a square. updateCenter shifts the arc's center toward the
 * grid cell given by position. onLayout puts children on the arc when expanded or stacks them on
 * the center when collapsed. toggle gives each child a staggered translate-and-rotate animation
 * and flips the expanded flag; when the chosen last child finishes, all animations are cleared,
 * layout runs again and the listener is told. Angles are in degrees with 0 pointing right and 90
 * pointing down.
 */
package screen.recorder.modules.live.common.livemenu;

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
import screen.recorder.utils.DisplayUtils;
import screen.recorder.widget.anim.TranslateRotateAnimation;

/**
 * Lays out its children along an arc around a position-dependent center and
 * animates them when the menu is expanded or collapsed.
 */
public class PathMenuLayout extends ViewGroup {
    /**
     * Told after the final child's animation ends and the children have been laid out again.
     */
    OnAnimationsEndListener animationListener=null;
    private Context context;
    /**
     * Set in onMeasure; used by layout, the animations and the center shift.
     */
    private int radius;
    /**
     * Spacing added to each child's size in the radius formula and, doubled, to the center shift.
     */
    private int padding=5;
    private float startAngle = 90;
    private float endAngle = 270;
    /**
     * False means the children sit stacked on the center.
     */
    private boolean expanded = false;
    private int childSize;

    // Positions 1..9 form a 3x3 grid: 1 left top ... 5 center ... 9 right bottom
    private int position=6;
    /**
     * Recalculated from position and the current size before each layout and animation.
     */
    private int centerX=0;
    private int centerY=0;


    public PathMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ArcLayout, 0, 0);
            // Attribute indices: 1 = start angle, 2 = end angle, 0 = child size
            startAngle = array.getFloat(1, 90);
            endAngle = array.getFloat(2, 270);
            // Negative sizes are clamped to 0. Without attrs the range stays 90..270 and the child
            // size stays 0.
            childSize = Math.max(array.getDimensionPixelSize(0, 0), 0);
            array.recycle();
        }
        this.context=context;
    }
    /**
     * Collapse plays only the second half of the duration. Example: a duration of 100 with an
     * offset of 20 starts at 70 and runs 50 ms, turning from 360 to 720 degrees while it moves.
     * fillAfter keeps the end state until resetChildAnimations clears it.
     */
    private static Animation createCollapseAnimation(float startXDelta, float endXDelta,
                                                   float startYDelta, float endYDelta,long startOffset,long durationMillis,Interpolator interpolator) {
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);
        // Translate and rotate animation, started halfway through the duration

        long rotateStartOffset=durationMillis/2;
        Animation rotate=new TranslateRotateAnimation(0,endXDelta,0,endYDelta,360,2*360);
        rotate.setStartOffset(startOffset+rotateStartOffset);
        rotate.setDuration(durationMillis-rotateStartOffset);
        rotate.setInterpolator(interpolator);
        rotate.setFillAfter(true);
        animationSet.addAnimation(rotate);
        return animationSet;
    }

    /**
     * Expand uses the full duration from the stagger offset, turning 0 to 720 degrees while it
     * moves.
     */
    private static Animation createExpandAnimation(float startXDelta, float endXDelta,
                                                   float startYDelta, float endYDelta,
                                                   long startOffset,
                                                   long durationMillis,
                                                   Interpolator interpolator) {
        Animation translate = new TranslateRotateAnimation(0, endXDelta, 0, endYDelta,0,720);
        translate.setStartOffset(startOffset);
        translate.setDuration(durationMillis);
        translate.setInterpolator(interpolator);
        translate.setFillAfter(true);
        return translate;
    }


    /**
     * Square frame centred on the circle point at the given angle. Example: center (200, 200),
     * radius 100, 90 degrees, size 40 gives Rect(180, 280, 220, 320).
     */
    private static Rect computeChildFrame(final int centerX, final int centerY, final int radius,
                                          final float degrees, final int size) {
        final double childCenterX = centerX + radius * Math.cos(Math.toRadians(degrees));
        final double childCenterY = centerY + radius * Math.sin(Math.toRadians(degrees));
        return new Rect((int) (childCenterX - size / 2), (int) (childCenterY - size / 2),
                (int) (childCenterX + size / 2), (int) (childCenterY + size / 2));
    }

    /**
     * Radius at which neighbouring centres are one item apart along the chord, r = (item / 2) /
     * sin(step / 2). Example: 180 degrees and 5 children give 4 steps of 45; an item of 45 + 5 =
     * 50 gives 25 / sin(22.5 degrees), which is about 65, then floored at minRadius. A full circle
     * divides by the count, because its first and last slots would otherwise coincide. Fewer than
     * two children gives minRadius.
     */
    private static int computeRadius(final float arcDegrees, final int childCount, final int childSize,
                                     final int childPad, final int minRadius) {
        if (childCount < 2)
            return minRadius;

        final int divisor = arcDegrees == 360f ? childCount : childCount - 1;
        final float perItemDegrees = arcDegrees / divisor;
        final float perHalfItemDegrees = perItemDegrees / 2;
        final int itemSize = childSize + childPad;
        int radius = (int) (itemSize / 2 / Math.sin(Math.toRadians(perHalfItemDegrees)));
        radius = Math.max(radius, minRadius);
        return radius;
    }
    /**
     * How far the center moves from the middle toward an edge or corner.
     */
    private int getRadiusAndPadding(){
        return radius+padding*2;
    }


    /**
     * Shifts the center from the middle of the square by radius plus twice the padding toward the
     * given cell. Example: size 490 and radius 210 give a shift of 220, so cell 6 puts centerX at
     * 465. Values outside 1..9 leave the center as it was.
     */
    public void updateCenter(final int position){
        switch (position){
            case 1: // left top
                centerX=getWidth()/2-getRadiusAndPadding();
                centerY=getHeight()/2-getRadiusAndPadding();
                break;
            case 2: // top middle
                centerX=getWidth()/2;
                centerY=getHeight()/2-getRadiusAndPadding();
                break;
            case 3: // right top
                centerX=getWidth()/2+getRadiusAndPadding();
                centerY=getHeight()/2-getRadiusAndPadding();
                break;
            case 4: // left middle
                centerX=getWidth()/2-getRadiusAndPadding();
                centerY=getHeight()/2;
                break;
            case 5: // center
                centerX=getWidth()/2;
                centerY=getHeight()/2;
                break;
            case 6: // right middle
                centerX=getWidth()/2+getRadiusAndPadding();
                centerY=getHeight()/2;
                break;
            case 7: // left bottom
                centerX=getWidth()/2-getRadiusAndPadding();
                centerY=getHeight()/2+getRadiusAndPadding();
                break;
            case 8: // bottom middle
                centerX=getWidth()/2;
                centerY=getHeight()/2+getRadiusAndPadding();
                break;
            case 9: // right bottom
                centerX=getWidth()/2+getRadiusAndPadding();
                centerY=getHeight()/2+getRadiusAndPadding();
                break;
        }
    }



    /**
     * Linear stagger of duration × percent × mirrored index, reshaped by the interpolator over the
     * whole span. Example: 5 items, index 0 with the flag true (mirror 4), duration 100 and
     * percent 0.1 give 40 of 50; an AccelerateInterpolator turns 0.8 into 0.64, so the delay is 32
     * ms.
     */
    private static long computeDelay(int itemCount,boolean expanding,int index,float percent,long durationMillis,Interpolator interpolator){

        final int mirrorIndex = mirrorIndex(expanding, itemCount, index);
        long offsetDelay= (long)(durationMillis*percent*mirrorIndex);
        float totalDuration=durationMillis*percent*itemCount;

        offsetDelay=(long)(totalDuration*interpolator.getInterpolation(offsetDelay/totalDuration));
        return offsetDelay;
    }
    /**
     * With the flag true the order is reversed: index 0 of 5 becomes 4.
     */
    private static int mirrorIndex(final boolean expanding, final int itemCount, final int index) {
        if (expanding) {
            return itemCount - 1 - index;
        }
        return index;
    }


    public int getChildSize() {
        return childSize;
    }

    public int getRadius() {
        return radius;
    }

    public boolean isExpanded() {
        return expanded;
    }
    /**
     * Position is stored even when the range is unchanged. In that case the center catches up at
     * the next layout or animation, since both call updateCenter.
     */
    public void setAngleRange(final float fromDegrees, final float toDegrees,int position) {
        this.position=position;
        final boolean needRequestLayout = this.startAngle != fromDegrees || endAngle != toDegrees;
        if (!needRequestLayout)
            return;
        this.startAngle = fromDegrees;
        this.endAngle = toDegrees;

        updateCenter(position);

        requestLayout();
    }

    /**
     * Animations are built while expanded still holds the old state, then the flag flips. With
     * animation, relayout waits for the post-animation reset; without it, relayout happens now.
     */
    public void toggle(final boolean hasAnimation, int position) {
        this.position = position;
        if(hasAnimation){
            final int itemCount =getChildCount();
            for (int index = 0; index < itemCount; ++index) {
                final View view = getChildAt(index);
                animateChild(view,index,100);
            }
        }
        expanded = !expanded;
        if(!hasAnimation){
            requestLayout();
        }
        invalidate();
    }

    /**
     * Example: 5 children over 90..270 sit at 90, 135, 180, 225 and 270 degrees.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        updateCenter(position);

        // Collapsed children are stacked on the center
        final int layoutRadius = expanded ? radius : 0;

        final int childCount = getChildCount();

        // Same spacing rule as computeRadius: the full circle uses childCount gaps and any other
        // arc uses childCount - 1. The sign of the range is kept, as in animateChild, so a
        // reversed range walks the slots the same way the animation does.
        final int divisor = Math.abs(endAngle - startAngle) == 360f ? childCount : childCount - 1;
        final float perDegrees = (endAngle - startAngle) / divisor;
        float degrees = startAngle;

        for (int index = 0; index < childCount; ++index) {
            final Rect frame = computeChildFrame(centerX, centerY, layoutRadius, degrees, childSize);
            degrees += perDegrees;
            final View child = getChildAt(index);
            child.layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    /**
     * The parent's measure specs are ignored. The side is 2 × radius + childSize + padding + 20,
     * so slots at the radius stay inside. Example: radius 210 and child 45 give 490. Each child is
     * measured at exactly childSize.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int minRadius = DisplayUtils.dpToPx(context, 70f);
        radius = computeRadius(Math.abs(endAngle - startAngle), getChildCount(), childSize, padding, minRadius);
        final int size = 2 * radius + childSize + padding+ 20;

        setMeasuredDimension(size, size);

        final int forcedChildSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            getChildAt(i).measure(forcedChildSpec, forcedChildSpec);
        }
    }
    /**
     * Equal or negative sizes are ignored.
     */
    public void setChildSize(int newSize) {
        if (childSize == newSize || newSize < 0)
            return;
        childSize = newSize;
        requestLayout();
    }

    public void setOnListenerAllAnimationsEnd(OnAnimationsEndListener listener) {
        animationListener = listener;
    }

    public interface OnAnimationsEndListener {
        void onAllAnimationsEnd();
    }


    /**
     * The target is the center (radius 0) when collapsing or the arc slot when expanding. It is
     * taken relative to the child's current layout position, because view animations move a child
     * from where it was last laid out.
     */
    private void animateChild(final View view, final int index,final long durationMillis){

        final boolean isExpanded=expanded;

        updateCenter(position);
        int r=radius;
        if(isExpanded)
            r=0;
        final int itemCount =getChildCount();

        final int divisor = Math.abs(endAngle - startAngle) == 360f ? itemCount : itemCount - 1;
        // As in onLayout, the sign of the range is kept, so a reversed range walks the slots in
        // the other direction.
        final float perDegrees = (endAngle - startAngle) / divisor;

        float degrees = startAngle+index*perDegrees;

        final Rect frame = computeChildFrame(centerX, centerY, r, degrees, childSize);

        int xBy=frame.left-view.getLeft();
        int yBy=frame.top -view.getTop();

        // create interpolator
        BaseInterpolator interpolator=new AccelerateInterpolator();

        // From API 22 expanding overshoots by 1.5 and collapsing accelerates; older versions
        // accelerate both ways.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(expanded)
                interpolator= new AccelerateInterpolator();
            else
                interpolator=new OvershootInterpolator(1.5f);
        }

        // Passes the current expanded state as the flag, so the stagger order is reversed when
        // collapsing.
        long offsetDelay=computeDelay(itemCount,expanded,index,0.1f,durationMillis,interpolator);


        Animation animation=null;
        if(isExpanded){
            animation = createCollapseAnimation(0, xBy, 0, yBy,offsetDelay,durationMillis,interpolator);
        }else{
            animation = createExpandAnimation(0, xBy, 0, yBy,offsetDelay,durationMillis,interpolator);
        }

        int lastIndex=itemCount-1;
        // The child whose mirrored index is count − 1 triggers the reset; the same mirroring is
        // used as for its delay.
        final boolean isLast=(mirrorIndex(isExpanded,itemCount,index)==lastIndex);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(isLast){
                    // Posted so the animations are cleared after this callback has returned.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetChildAnimations();
                        }
                    },0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.setAnimation(animation);
    }


    /**
     * Clearing drops the fillAfter transforms. Layout then puts each child where the new expanded
     * state says it should be.
     */
    private void resetChildAnimations() {
        final int itemCount = getChildCount();
        for (int i = 0; i < itemCount; i++) {
            final View view = getChildAt(i);
            view.clearAnimation();
        }
        requestLayout();
        if(animationListener!=null) {
            animationListener.onAllAnimationsEnd();
        }
    }
}
