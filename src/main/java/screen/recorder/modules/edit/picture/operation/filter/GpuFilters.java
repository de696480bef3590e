/*
 * Maps a small integer index to a GPUImage filter and renders a bitmap through it, returning a new
 * bitmap. FilterActivity passes a fixed index per tile, and createFilter picks the filter for that
 * index.
 */
package screen.recorder.modules.edit.picture.operation.filter;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

public class GpuFilters
{
    /**
     * Returns a new filter instance on each call. Indices 1 to 8 pick specific filters, and any
     * other index, for example 0 or 9, falls back to grayscale.
     */
    public static GPUImageFilter createFilter(int index)
    {
        GPUImageFilter filter;
        
        switch (index)
        {
            case 1:
                filter = new GPUImageHueFilter();
                break;
            case 2:
                // An RGB filter with its red, green and blue channel factors given explicitly.
                filter = new GPUImageRGBFilter(0.99607843f, 0.94509804f, 0.96470588f);
                break;
            case 3:
                filter = new GPUImageRGBFilter();
                break;
            case 4:
                filter = new GPUImageContrastFilter(1.3f);
                break;
            case 5:
                filter = new GPUImageGammaFilter(1.5f);
                break;
            case 6:
                // Same filter class as index 4, but with the library's default contrast instead of
                // 1.3.
                filter = new GPUImageContrastFilter();
                break;
            case 7:
                filter = new GPUImageSepiaToneFilter();
                break;
            case 8:
                filter = new GPUImageExposureFilter();
                break;
            default:
                filter = new GPUImageGrayscaleFilter();
        }
        
        return filter;
    }
    
    /**
     * A null input returns null without touching the GPU. Any exception while rendering also gives
     * null, so callers see every failure as a null result.
     */
    public static Bitmap applyFilter(Context context, Bitmap bitmap, int index)
    {
        if (bitmap == null)
            return null;
        
        try
        {
            // A fresh GPUImage is made per call, so no renderer state is shared between filter
            // taps.
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setImage(bitmap);
            gpuImage.setFilter(createFilter(index));

            return gpuImage.getBitmapWithFilterApplied();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
