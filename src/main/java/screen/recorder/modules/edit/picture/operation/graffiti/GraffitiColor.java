/*
 * Holds either a solid color int or a bitmap with X and Y tile modes, with type recording which
 * one is active. apply copies that choice onto a Paint, and each setter switches type as it stores
 * a new color or bitmap.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class GraffitiColor {

    public GraffitiColor(Bitmap bitmap) {
        this.type = Type.BITMAP;
        this.bitmap = bitmap;
    }

    public GraffitiColor(int color) {
        this.type = Type.COLOR;
        this.color = color;
    }

    private Bitmap bitmap;
    private int color;

    /**
     * Mirror tiling is the default on both axes and only matters for the bitmap type.
     */
    private Shader.TileMode tileX = Shader.TileMode.MIRROR;
    private Shader.TileMode tileY = Shader.TileMode.MIRROR;

    /**
     * Makes a new holder with the same color or the same bitmap reference, not a pixel copy, and
     * carries the tile modes over.
     */
    public GraffitiColor copy() {
        GraffitiColor result;
        if (type == Type.COLOR) {
            result = new GraffitiColor(color);
        } else {
            result = new GraffitiColor(bitmap);
        }

        result.tileX = tileX;
        result.tileY = tileY;
        return result;
    }

    public int getColor() {
        return color;
    }

    public Type getType() {
        return type;
    }

    /**
     * A color only sets the paint's color and leaves any shader already on it; a bitmap builds a
     * fresh BitmapShader on each call, with drawMatrix mapping the bitmap into drawing
     * coordinates.
     */
    public void apply(Paint painter, Matrix drawMatrix) {
        if (type == Type.COLOR) {
            painter.setColor(color);
        } else if (type == Type.BITMAP) {
            BitmapShader bitmapShader = new BitmapShader(bitmap, tileX, tileY);
            bitmapShader.setLocalMatrix(drawMatrix);
            painter.setShader(bitmapShader);
        }
    }

    private Type type;

    /**
     * Keeps the old bitmap reference and tile modes, which apply ignores while type is COLOR.
     */
    public void setColor(int color) {
        this.type = Type.COLOR;
        this.color = color;
    }

    /**
     * Keeps the current tile modes; setBitmapTiles changes them together with the bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.type = Type.BITMAP;
        this.bitmap = bitmap;
    }

    public void setBitmapTiles(Bitmap bitmap, Shader.TileMode x, Shader.TileMode y) {
        this.type = Type.BITMAP;
        this.bitmap = bitmap;
        this.tileX = x;
        this.tileY = y;
    }

    public enum Type {
        COLOR, BITMAP;
    }
}
