/*
 * The view inflates a layout holding an ImageView and a CropOverlayView. Whenever the bitmap or
 * the view size changes, it recomputes the rectangle the fitted picture occupies and gives it to
 * the overlay, which resets its window. Cropping maps the overlay's view-space window back to
 * bitmap pixels through that same rectangle, so both must describe the same picture.
 */
package screen.recorder.modules.edit.picture.operation.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import screen.recorder.R;

/**
 * A picture with a crop window over it: the picture fits the view, the window is dragged by its
 * corners or moved, and getCroppedImage cuts the window's part out of the full-size picture.
 */
public class CropImageView extends FrameLayout {
    private ImageView imageView;
    private CropOverlayView overlayView;
    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain views with these ids; inflating with attach set to true makes
        // them children of this frame.
        LayoutInflater.from(context).inflate(R.layout.crop_image_view, this, true);
        imageView = findViewById(R.id.ImageView_image);
        overlayView = findViewById(R.id.CropOverlayView);
    }

    /**
     * 0: no guidelines, 1: guidelines while the window is touched, 2: always.
     */
    public void setGuidelines(int guidelines) {
        overlayView.setGuidelines(guidelines);
    }

    public void setFixedAspectRatio(boolean fixed) {
        overlayView.setFixedAspectRatio(fixed);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        // Before the first layout the width is 0 and this returns early; onLayout repeats the call
        // once the view has a size.
        updateImageRect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each call resets the crop window, so it runs only when the bounds actually changed.
        if (changed) {
            updateImageRect();
        }
    }

    /**
     * Where the fit-centred picture lies in the view.
     */
    private void updateImageRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1000x500 bitmap in a 400x400 view gives scale min(0.4, 0.8) = 0.4. The
        // picture is drawn 400x200 with top (400-200)/2 = 100, giving the rect (0,100,400,300).
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        overlayView.setImageRect(new RectF(left, top, left + w, top + h));
    }

    public boolean canCrop() {
        // getCroppedImage relies on these checks passing first.
        return bitmap != null && !bitmap.isRecycled() && overlayView.getCropRect() != null;
    }

    public Bitmap getCroppedImage() {
        RectF image = overlayView.getImageRect();
        RectF crop = overlayView.getCropRect();
        // One factor serves both axes because the image rect keeps the bitmap's aspect ratio.
        // Example: a bitmap 1000 wide in an image rect 400 wide gives 2.5, so a window 40 px in
        // from the image edge starts at pixel 100.
        float scale = bitmap.getWidth() / image.width();
        int x = Math.max(0, Math.round((crop.left - image.left) * scale));
        int y = Math.max(0, Math.round((crop.top - image.top) * scale));
        // Width and height are clamped so rounding cannot run past the bitmap edge, and they are
        // kept at least 1 because createBitmap rejects zero sizes.
        int w = Math.min(bitmap.getWidth() - x, Math.round(crop.width() * scale));
        int h = Math.min(bitmap.getHeight() - y, Math.round(crop.height() * scale));
        return Bitmap.createBitmap(bitmap, x, y, Math.max(1, w), Math.max(1, h));
    }
}
