package screen.recorder.modules.edit.picture.operation.revolve;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Rotated and mirrored copies of a bitmap. The source is recycled; null in, null out.
 */
public class BitmapFlipper {

    /**
     * Rotates clockwise by degree.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return transform(bitmap, matrix);
    }

    /**
     * Scales by sx, sy: (-1, 1) mirrors left-right, (1, -1) top-bottom.
     */
    public static Bitmap flip(Bitmap bitmap, int sx, int sy) {
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        return transform(bitmap, matrix);
    }

    private static Bitmap transform(Bitmap bitmap, Matrix matrix) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
