package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Bitmap;

/**
 * Callbacks of GraffitiView.
 */
public interface GraffitiListener {
    /**
     * The picture with all strokes drawn in, at full size, and the eraser picture (null when the
     * eraser restores the picture itself).
     */
    void onSave(Bitmap bitmap, Bitmap eraserBitmap);

    /**
     * The view has its size; pen, size and colour can be set.
     */
    void onInitialized();

    void onTouchStart(GraffitiView.Pen pen, float x, float y);

    /**
     * A stroke grew (finish false) or ended (finish true).
     */
    void onItemChanged(GraffitiItem item, boolean finish);
}
