/*
 * The view holds two view-space rectangles: the picture's area, set by CropImageView, and the crop
 * window inside it. Until setImageRect is called, drawing and touch do nothing. A down event picks
 * a corner (1-4), the body (0) or nothing (-1). Moves then either shift the window, clamped to the
 * picture, or move one corner, clamped to the picture and to MIN_SIZE, optionally at the starting
 * aspect ratio.
 */
package screen.recorder.modules.edit.picture.operation.cut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop window of CropImageView. It starts 10% inside the picture; a touch near a corner drags
 * that corner, a touch inside moves the window; the window stays on the picture.
 */
public class CropOverlayView extends View {
    /**
     * Smallest window side in px; it is also the half-width of the square hit area around each
     * corner.
     */
    private static final float MIN_SIZE = 40;

    private RectF imageRect;
    private RectF cropRect;
    private int guidelines = 1;
    private boolean fixedAspectRatio;
    /**
     * Width/height ratio of the starting window. Since the inset is proportional on both axes, it
     * equals the picture's ratio.
     */
    private float aspectRatio = 1;
    /**
     * True while a handle or the body is held; it drives guideline mode 1.
     */
    private boolean touching;
    // 0: move, 1-4: corner top-left, top-right, bottom-right, bottom-left, -1: nothing
    private int handle = -1;
    private float lastX;
    private float lastY;
    private Paint dimPaint = new Paint();
    private Paint linePaint = new Paint();

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Semi-transparent black that dims everything outside the window.
        dimPaint.setColor(0xAA000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
    }

    void setImageRect(RectF rect) {
        imageRect = rect;
        cropRect = new RectF(rect);
        // Inset by a tenth of each side. Example: a 400x200 rect gives a 320x160 window, 40 px in
        // from the sides and 20 px from the top and bottom.
        cropRect.inset(rect.width() / 10, rect.height() / 10);
        aspectRatio = cropRect.width() / cropRect.height();
        invalidate();
    }

    RectF getImageRect() {
        return imageRect;
    }

    RectF getCropRect() {
        return cropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cropRect == null) {
            return;
        }
        RectF c = cropRect;
        // Four bands (above, below, left and right of the window) dim the rest without covering
        // the window itself.
        canvas.drawRect(0, 0, getWidth(), c.top, dimPaint);
        canvas.drawRect(0, c.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, c.top, c.left, c.bottom, dimPaint);
        canvas.drawRect(c.right, c.top, getWidth(), c.bottom, dimPaint);
        canvas.drawRect(c, linePaint);
        if (guidelines == 2 || (guidelines == 1 && touching)) {
            // Two lines in each direction split the window into thirds.
            for (int i = 1; i < 3; i++) {
                float x = c.left + c.width() * i / 3;
                float y = c.top + c.height() * i / 3;
                canvas.drawLine(x, c.top, x, c.bottom, linePaint);
                canvas.drawLine(c.left, y, c.right, y, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropRect == null) {
            // Returning false before the image rect exists lets the touch reach the views beneath.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handle = findHandle(x, y);
                // Mode-1 guidelines show only when the touch starts on the window or on a corner.
                touching = handle >= 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (handle == 0) {
                    // The delta is clamped between the distances to the image edges, so the window
                    // can touch the edge but not leave the picture. Example: with the window 5 px
                    // inside the left edge, a drag of -20 gives dx -5.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
                    cropRect.offset(dx, dy);
                } else if (handle > 0) {
                    // The finger position is clamped to the image rect first, so the dragged
                    // corner follows the finger only within the picture.
                    dragCorner(Math.max(imageRect.left, Math.min(imageRect.right, x)),
                            Math.max(imageRect.top, Math.min(imageRect.bottom, y)));
                }
                break;
            // UP, CANCEL and any other action end the gesture and hide mode-1 guidelines.
            default:
                handle = -1;
                touching = false;
                break;
        }
        // Stored on every event so that the next move's delta is measured from it.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * Corners are tested before the body, in order 1 to 4, so a touch near a corner resizes even
     * from inside the window; when corners are close, the lower number wins.
     */
    private int findHandle(float x, float y) {
        float r = MIN_SIZE;
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) < r && Math.abs(y - corners[i][1]) < r) {
                return i + 1;
            }
        }
        return cropRect.contains(x, y) ? 0 : -1;
    }

    private void dragCorner(float x, float y) {
        RectF c = cropRect;
        if (handle == 1 || handle == 4) {
            // Handles 1 and 4 own the left edge, and 2 and 3 the right. The opposite edge stays
            // fixed, and the width stays at least MIN_SIZE.
            c.left = Math.min(x, c.right - MIN_SIZE);
        } else {
            c.right = Math.max(x, c.left + MIN_SIZE);
        }
        if (handle == 1 || handle == 2) {
            c.top = Math.min(y, c.bottom - MIN_SIZE);
        } else {
            c.bottom = Math.max(y, c.top + MIN_SIZE);
        }
        // Height then follows the new width at the stored ratio, moving the edge on the dragged
        // corner's side. Example: ratio 2 and width 300 give height 150, so a top-corner drag sets
        // top to bottom - 150.
        if (fixedAspectRatio) {
            float h = c.width() / aspectRatio;
            if (handle == 1 || handle == 2) {
                c.top = c.bottom - h;
            } else {
                c.bottom = c.top + h;
            }
        }
    }
}
