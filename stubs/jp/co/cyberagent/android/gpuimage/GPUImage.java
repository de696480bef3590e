// Stand-in for GPUImage's rendering (jp.co.cyberagent.android:gpuimage 2.1.0, class GPUImage): the
// library renders each filter's shader through OpenGL ES 2 in an EGL pbuffer, which Robolectric
// can't run. This class keeps the calls the app makes and applies the filters the app uses on the
// CPU, with the formulas of their shaders and the parameters stored in the filter objects.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;

public class GPUImage {
    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    /**
     * Ignores the context and makes no OpenGL ES 2 check, whereas the library's constructor throws
     * on a device without it.
     */
    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        float[] c = new float[3];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            c[0] = ((p >> 16) & 0xff) / 255f;
            c[1] = ((p >> 8) & 0xff) / 255f;
            c[2] = (p & 0xff) / 255f;
            apply(c);
            px[i] = (p & 0xff000000) | (clamp(c[0]) << 16) | (clamp(c[1]) << 8) | clamp(c[2]);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Only the seven filter types tested below, and their subclasses, change the colour; any other
     * filter leaves each pixel as it was, whereas the library runs every filter's own shader.
     */
    private void apply(float[] c) {
        if (filter instanceof GPUImageRGBFilter) {
            c[0] *= param("red");
            c[1] *= param("green");
            c[2] *= param("blue");
        } else if (filter instanceof GPUImageContrastFilter) {
            float k = param("contrast");
            for (int i = 0; i < 3; i++) c[i] = (c[i] - 0.5f) * k + 0.5f;
        } else if (filter instanceof GPUImageGammaFilter) {
            float g = param("gamma");
            for (int i = 0; i < 3; i++) c[i] = (float) Math.pow(c[i], g);
        } else if (filter instanceof GPUImageExposureFilter) {
            float k = (float) Math.pow(2, param("exposure"));
            for (int i = 0; i < 3; i++) c[i] *= k;
        } else if (filter instanceof GPUImageGrayscaleFilter) {
            c[0] = c[1] = c[2] = 0.2125f * c[0] + 0.7154f * c[1] + 0.0721f * c[2];
        } else if (filter instanceof GPUImageColorMatrixFilter) {
            // outputColor = color * colorMatrix (column-major mat4), mixed by intensity
            float[] m = (float[]) field("colorMatrix");
            float t = param("intensity");
            float[] o = new float[3];
            for (int j = 0; j < 3; j++) o[j] = c[0] * m[4 * j] + c[1] * m[4 * j + 1] + c[2] * m[4 * j + 2] + m[4 * j + 3];
            for (int j = 0; j < 3; j++) c[j] = t * o[j] + (1 - t) * c[j];
        } else if (filter instanceof GPUImageHueFilter) {
            // rotation of the chroma in YIQ space by the hue in degrees
            float y = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
            float i = 0.595716f * c[0] - 0.274453f * c[1] - 0.321263f * c[2];
            float q = 0.211456f * c[0] - 0.522591f * c[1] + 0.31135f * c[2];
            double hue = Math.atan2(q, i) - (param("hue") % 360f) * Math.PI / 180;
            double chroma = Math.sqrt(i * i + q * q);
            i = (float) (chroma * Math.cos(hue));
            q = (float) (chroma * Math.sin(hue));
            c[0] = y + 0.9563f * i + 0.6210f * q;
            c[1] = y - 0.2721f * i - 0.6474f * q;
            c[2] = y - 1.1070f * i + 1.7046f * q;
        }
    }

    private float param(String name) {
        return (Float) field(name);
    }

    private Object field(String name) {
        for (Class<?> k = filter.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(filter);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("filter has no " + name);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }
}
