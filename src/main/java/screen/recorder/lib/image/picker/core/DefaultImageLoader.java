/*
 * Loads a picture file into an ImageView through Glide, decoding it at size by size pixels and
 * centre-cropping, so non-square pictures lose their edges.
 */
package screen.recorder.lib.image.picker.core;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Thumbnails through Glide, centre-cropped to a square of the given size.
 */
public class DefaultImageLoader implements ImageLoader {
    @Override
    public void displayImage(ImageView imageView, String path, int size) {
        Glide.with(imageView.getContext())
                .load(new File(path))
                .apply(new RequestOptions().override(size, size).centerCrop())
                .into(imageView);
    }
}
