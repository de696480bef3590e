/*
 * Builds editor items and works out where each one starts from a placement code and margins,
 * measured against the container's size. createSticker and createTextItem read that size from an
 * EditableImageView and decode the flip and close icon bitmaps for the item. createPhotoFrame is
 * given the size directly. The activity passed to the constructor supplies the resources, the
 * display metrics and the toast context.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import screen.recorder.R;
import screen.recorder.modules.edit.picture.operation.photoframe.RotatableSticker;

/**
 * Creates stickers at a placement inside a container: 2 = right edge, 3 = bottom edge,
 * 4 = bottom-right, 5 = centre, anything else = the given margins from the top-left.
 */
public class TextFactory {
    private Activity activity;
    private int screenWidth;

    /**
     * Records the display width in pixels from the activity's default display.
     */
    public TextFactory(Activity activity) {
        this.activity = activity;
        if (screenWidth == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
        }
    }

    /**
     * Worked example: a 1080 by 1920 container with placement 4 and margins of 150 and 100 gives
     * (930, 1820). Placement 5 gives (540, 960), with the halves rounded down by integer division.
     * The view's size is read when this runs, so before layout it is 0 by 0.
     */
    public StickerItem createSticker(Bitmap bitmap, EditableImageView imageView, int placement, int xMargin, int yMargin) {
        Bitmap flipBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sticker_ic_flip);
        Bitmap closeBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sticker_ic_close);
        int containerWidth = imageView.getWidth();
        int containerHeight = imageView.getHeight();
        int tx = 0, ty = 0;
        switch (placement) {
            case 2:
                tx = containerWidth - xMargin;
                ty = yMargin;
                break;
            case 3:
                tx = xMargin;
                ty = containerHeight - yMargin;
                break;
            case 4:
                tx = containerWidth - xMargin;
                ty = containerHeight - yMargin;
                break;
            case 5:
                tx = containerWidth / 2;
                ty = containerHeight / 2;
                break;
            default:
                tx = xMargin;
                ty = yMargin;
                break;
        }

        StickerItem sticker = new StickerItem(bitmap, tx, ty, flipBitmap, closeBitmap);
        // The sticker is moved once by a point of (20, 20) before it is returned.
        sticker.onMoved(new Point(20, 20));
        return sticker;
    }

    /**
     * Uses the same placement rule, but the container size is passed in, so no laid-out view is
     * needed. The frame is refreshed before it is returned.
     */
    public RotatableSticker createPhotoFrame(Bitmap bitmap, int containerWidth, int containerHeight, int placement, int xMargin, int yMargin) {
        int tx = 0, ty = 0;
        switch (placement) {
            case 2:
                tx = containerWidth - xMargin;
                ty = yMargin;
                break;
            case 3:
                tx = xMargin;
                ty = containerHeight - yMargin;
                break;
            case 4:
                tx = containerWidth - xMargin;
                ty = containerHeight - yMargin;
                break;
            case 5:
                tx = containerWidth / 2;
                ty = containerHeight / 2;
                break;
            default:
                tx = xMargin;
                ty = yMargin;
                break;
        }

        RotatableSticker sticker = new RotatableSticker(bitmap, tx, ty);
        sticker.refresh();
        return sticker;
    }

    public TextSticker createTextItem(String text, EditableImageView containerView, int placement, int xMargin, int yMargin) {
        // Null or empty text shows a toast and returns null, so callers must check the result.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(activity, "Please add text.", Toast.LENGTH_SHORT).show();
            return null;
        }
        int containerWidth = containerView.getWidth();
        int containerHeight = containerView.getHeight();
        int tx = 0, ty = 0;
        switch (placement) {
            case 2:
                tx = containerWidth - xMargin;
                ty = yMargin;
                break;
            case 3:
                tx = xMargin;
                ty = containerHeight - yMargin;
                break;
            case 4:
                tx = containerWidth - xMargin;
                ty = containerHeight - yMargin;
                break;
            case 5:
                tx = containerWidth / 2;
                ty = containerHeight / 2;
                break;
            default:
                tx = xMargin;
                ty = yMargin;
                break;
        }
        Bitmap flipBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sticker_ic_flip);
        Bitmap closeBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sticker_ic_close);
        // The container width is passed to the sticker along with the start position, and the
        // sticker is locked before it is returned.
        TextSticker item = new TextSticker(activity, text, containerWidth, tx, ty, flipBitmap, closeBitmap);
        item.setLocked(true);
        return item;
    }
}
