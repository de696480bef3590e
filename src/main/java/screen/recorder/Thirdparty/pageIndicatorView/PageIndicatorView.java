/*
 * Draws a horizontal row of equal dots of radius 3 dp, one per page, with the dot at the selection
 * index in selectedColor and the others in unselectedColor. setCount requests a new layout because
 * the measured width depends on the count; the colour and selection setters only redraw.
 */
package screen.recorder.Thirdparty.pageIndicatorView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import screen.recorder.Thirdparty.pageIndicatorView.animation.type.AnimationType;

/**
 * A row of dots, one a page, the selected page's dot in the selected colour. A count of 0 draws
 * nothing.
 */
public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selection;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private AnimationType animationType = AnimationType.NONE;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setSelection(int position) {
        selection = position;
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    private float radius() {
        return 3 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = (int) (2 * radius());
        // Each dot is one diameter wide, with a gap of two diameters between dots: at density 2
        // the radius is 6 px and the diameter 12, so 3 dots need 36 + 48 = 84 px before padding.
        int width = count > 0 ? count * diameter + (count - 1) * 2 * diameter : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(diameter + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float y = getPaddingTop() + r;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            // Centres step by 6 radii, one diameter plus the gap of two, which matches onMeasure;
            // with radius 6 the centres of 3 dots fall at 6, 42 and 78. A selection outside
            // 0..count-1 leaves every dot unselected.
            canvas.drawCircle(getPaddingLeft() + r + i * 6 * r, y, r, paint);
        }
    }
}
