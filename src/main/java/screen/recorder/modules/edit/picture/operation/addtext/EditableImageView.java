/*
 * A stretched bitmap is drawn with an ordered sticker list over it, and only the selected sticker
 * gets its handles drawn. Touch handling is a small state machine. ACTION_DOWN chooses delete,
 * rotate-scale (ROTATE) or select-and-drag (MOVE) and records the start values. ACTION_MOVE
 * applies the chosen mode. ACTION_UP decides whether the gesture was a still tap. Every selection
 * change goes through select, so flags stay consistent.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture with stickers over it. A touch selects the top sticker under it and drags it; on the
 * selected sticker the top-left handle deletes it and the bottom-right handle rotates and scales
 * it. Tapping a selected text sticker asks the listener to edit it.
 */
public class EditableImageView extends View {

    /**
     * The host implements this to open editing for a tapped text sticker.
     */
    public interface EditListener {
        void onEditRequested(TextSticker sticker);
    }

    /**
     * Touch modes, set on ACTION_DOWN and read on ACTION_MOVE.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int ROTATE = 2;

    private Bitmap picture;
    private final List<StickerItem> stickers = new ArrayList<>();
    private StickerItem selected;
    private boolean multiAdd = true;
    private float picScale = 1.0f;
    private EditListener listener;
    private int mode = NONE;
    /**
     * True when the down touch landed on the text sticker that was already selected; if moved is
     * still false at ACTION_UP, the gesture counts as a tap.
     */
    private boolean tappedSelectedText;
    private boolean moved;
    /**
     * Last touch position, written at the end of every event; in MOVE mode it holds only the
     * position already applied to the sticker.
     */
    private float lastX;
    private float lastY;
    /**
     * Captured on ACTION_DOWN at the rotate handle; later moves are computed from these values,
     * not added up step by step.
     */
    private double startAngle;
    private double startDistance;
    private float startRotation;
    private float startScale;

    public EditableImageView(Context context, Bitmap picture) {
        super(context);
        this.picture = picture;
    }

    /**
     * false: a new sticker replaces the ones placed before.
     */
    public void setMultiAdd(boolean multiAdd) {
        this.multiAdd = multiAdd;
    }

    /**
     * The scale that new stickers get.
     */
    public void setPicScale(float scale) {
        picScale = scale;
    }

    public void setOnListener(EditListener listener) {
        this.listener = listener;
    }

    public boolean hasStickers() {
        return !stickers.isEmpty();
    }

    /**
     * When replacing, the list is cleared but the old selection is left for select to unflag.
     */
    public void addSticker(StickerItem sticker) {
        if (!multiAdd) {
            stickers.clear();
        }
        // Each new sticker starts at the current picScale, whatever scale it had before.
        sticker.setScale(picScale);
        stickers.add(sticker);
        select(sticker);
    }

    /**
     * Deselects, so that the view draws no handles (before it is captured).
     */
    public void clearSelection() {
        select(null);
    }

    public boolean hasSelectedText() {
        return selected instanceof TextSticker;
    }

    /**
     * Callers check hasSelectedText first, because the cast assumes the selection is a
     * TextSticker.
     */
    public void updateSelectedStyle(int color, String fontName) {
        TextSticker text = (TextSticker) selected;
        text.setColor(color);
        text.setFontName(fontName);
        text.refresh();
        invalidate();
    }

    /**
     * Keeps the rule that only the selected sticker has selectable set to true.
     */
    private void select(StickerItem sticker) {
        if (selected != null) {
            selected.setSelectable(false);
        }
        selected = sticker;
        if (sticker != null) {
            sticker.setSelectable(true);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture != null && !picture.isRecycled()) {
            canvas.drawBitmap(picture, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        // List order is z-order: later stickers draw on top, which is why hit testing walks the
        // list backwards.
        for (StickerItem sticker : stickers) {
            sticker.draw(canvas);
        }
        if (selected != null) {
            selected.drawHandles(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                tappedSelectedText = false;
                mode = NONE;
                // Handles are tested before sticker bodies, so a handle wins over a sticker lying
                // beneath it; the delete check (1) runs before the rotate check (3).
                if (selected != null && selected.hitHandle(x, y, 1)) {
                    // After a delete, mode stays NONE, so later moves in this gesture do nothing.
                    stickers.remove(selected);
                    select(null);
                } else if (selected != null && selected.hitHandle(x, y, 3)) {
                    mode = ROTATE;
                    startAngle = angle(x, y);
                    startDistance = distance(x, y);
                    startRotation = selected.getRotation();
                    startScale = selected.getScale();
                } else {
                    // Finds the topmost sticker that contains the point; if none does, the
                    // selection is cleared.
                    StickerItem hit = null;
                    for (int i = stickers.size() - 1; i >= 0 && hit == null; i--) {
                        if (stickers.get(i).containsPoint(x, y)) {
                            hit = stickers.get(i);
                        }
                    }
                    // This is computed before select changes the selection, so it compares against
                    // the previous one: a first tap only selects, and a second tap on the same
                    // text sticker can request editing.
                    tappedSelectedText = hit != null && hit == selected && hit instanceof TextSticker;
                    select(hit);
                    mode = hit != null ? MOVE : NONE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    // Only whole pixels are applied. Example: lastX 10.0 and x 12.6 give dx 3, so
                    // x is stored as 13.0, and the next event at 12.6 rounds to 0.
                    int dx = Math.round(x - lastX);
                    int dy = Math.round(y - lastY);
                    if (dx != 0 || dy != 0) {
                        selected.move(dx, dy);
                        moved = true;
                        // only the rounded part is moved; the rest carries over
                        x = lastX + dx;
                        y = lastY + dy;
                    } else {
                        // With no whole-pixel step, lastX stays put, so small motions add up until
                        // they round to a pixel.
                        x = lastX;
                        y = lastY;
                    }
                } else if (mode == ROTATE) {
                    // Both values are absolute from the start values. Rotation adds the angle
                    // swept around the sticker's position, and scale multiplies by the ratio of
                    // distances. Example: a start distance of 100 and a current distance of 150
                    // turn a start scale of 1.0 into 1.5.
                    selected.setRotation(startRotation + (float) Math.toDegrees(angle(x, y) - startAngle));
                    selected.setScale(startScale * (float) (distance(x, y) / startDistance));
                    moved = true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A drag or a rotation sets moved, so only a still tap on an already selected text
                // asks for editing.
                if (tappedSelectedText && !moved && listener != null) {
                    listener.onEditRequested((TextSticker) selected);
                }
                mode = NONE;
                break;
            // ACTION_CANCEL and other actions end the gesture without an edit request.
            default:
                mode = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Angle, in radians, of the point around the selected sticker's position; it is meaningful
     * only while a sticker is selected.
     */
    private double angle(float x, float y) {
        return Math.atan2(y - selected.getPosition().y, x - selected.getPosition().x);
    }

    private double distance(float x, float y) {
        return Math.hypot(x - selected.getPosition().x, y - selected.getPosition().y);
    }
}
