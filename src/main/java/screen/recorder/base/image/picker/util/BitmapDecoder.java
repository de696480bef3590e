package screen.recorder.base.image.picker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

/**
 * Decodes picture files at a size that fits a view, scales frames and draws views into bitmaps.
 */
public class BitmapDecoder {

    /**
     * Decodes at the largest power-of-two reduction that stays at least width x height; 0 for
     * either size decodes at full size.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmap(String path, View view) {
        return decodeSampledBitmap(path, view.getWidth(), view.getHeight());
    }

    /**
     * What the view shows, drawn into a new bitmap of the view's size.
     */
    public static Bitmap captureBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A square frame, scaled to a square of the picture's shorter side.
     */
    public static Bitmap scaleSquare(Bitmap frame, int width, int height) {
        int side = Math.min(width, height);
        return Bitmap.createScaledBitmap(frame, side, side, true);
    }

    /**
     * A frame that is not square, stretched to the picture's size.
     */
    public static Bitmap scaleNonSquare(Bitmap frame, int width, int height) {
        return Bitmap.createScaledBitmap(frame, width, height, true);
    }
}
