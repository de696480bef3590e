package screen.recorder.modules.edit.picture.operation.photoframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A frame over a picture. Before a frame is chosen it shows the picture; then it draws the
 * picture sticker, which a drag moves, and the frame over it.
 */
public class PhotoFrameView extends View {
    private Bitmap picture;
    private Bitmap frame;
    private RotatableSticker sticker;
    private float picScale = 1.0f;
    private float lastX;
    private float lastY;

    public PhotoFrameView(Context context, Bitmap picture) {
        super(context);
        this.picture = picture;
    }

    public void setBgBmp(Bitmap frame) {
        this.frame = frame;
        invalidate();
    }

    /**
     * The scale the next picture sticker gets.
     */
    public void setPicScale(float scale) {
        picScale = scale;
    }

    /**
     * The frame holds one picture: a new sticker replaces the last.
     */
    public void addSticker(RotatableSticker sticker) {
        sticker.setScale(picScale);
        this.sticker = sticker;
        invalidate();
    }

    public boolean isReadyToSave() {
        return frame != null && !frame.isRecycled() && sticker != null;
    }

    /**
     * Deselects the sticker so that the view draws just the framed picture.
     */
    public void prepareForSave() {
        sticker.setActive(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sticker == null || frame == null) {
            if (picture != null && !picture.isRecycled()) {
                canvas.drawBitmap(picture, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
            return;
        }
        sticker.draw(canvas);
        canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sticker == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sticker.setActive(sticker.containsPoint(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                if (sticker.isActive()) {
                    sticker.translate(Math.round(event.getX() - lastX), Math.round(event.getY() - lastY));
                    invalidate();
                }
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
