/*
 * A stroke is a Path that starts with a zero-length segment, so a tap alone still draws a dot with
 * the paint's round cap; lineTo then extends it point by point. Drawing reuses the view's Paint
 * and lets GraffitiColor set the stroke's colour or bitmap source.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke of GraffitiView, in picture coordinates: its path, width and paint source.
 */
public class GraffitiItem {
    private static final Matrix IDENTITY = new Matrix();

    private final Path path = new Path();
    private final GraffitiView.Pen pen;
    private final float size;
    private final GraffitiColor color;

    GraffitiItem(GraffitiView.Pen pen, float size, GraffitiColor color, float x, float y) {
        this.pen = pen;
        this.size = size;
        this.color = color;
        path.moveTo(x, y);
        path.lineTo(x, y);
    }

    void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

    public GraffitiView.Pen getPen() {
        return pen;
    }

    void draw(Canvas canvas, Paint paint) {
        // The Paint is shared by all items, so the shader and colour left by the previous item are
        // reset before this item's source is applied.
        paint.setShader(null);
        paint.setColor(0xFF000000);
        color.apply(paint, IDENTITY);
        paint.setStrokeWidth(size);
        canvas.drawPath(path, paint);
    }
}
