package screen.recorder.lib.image.picker.core;

import android.widget.ImageView;

/**
 * Shows a picture file as a square thumbnail of the given size in pixels.
 */
public interface ImageLoader {
    void displayImage(ImageView imageView, String path, int size);
}
