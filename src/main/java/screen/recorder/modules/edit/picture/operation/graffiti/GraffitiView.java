package screen.recorder.modules.edit.picture.operation.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws strokes over a picture: the pen in a colour, the eraser (which paints the picture back,
 * or the eraser picture), and the mosaic (which paints a pixelated copy of the picture). The
 * picture fits the space the view gets; strokes are kept in picture coordinates, undone last
 * first, and drawn into a full-size copy by applyChanges.
 */
public class GraffitiView extends View {

    public enum Pen {
        HAND, ERASER, MOSAIC
    }

    public enum Shape {
        HAND_WRITE
    }

    private final Bitmap bitmap;
    private Bitmap eraserBitmap;
    private Bitmap mosaicBitmap;
    private final GraffitiListener listener;
    private final List<GraffitiItem> items = new ArrayList<>();
    private GraffitiItem current;
    private final Paint paint = new Paint();
    private Pen pen = Pen.HAND;
    private float paintSize = 30;
    private int color = Color.RED;
    private boolean drawableOutside;
    private float scale = 1;
    private boolean initialized;

    /**
     * @param eraserPath      a picture the eraser paints instead of the picture itself, or null
     * @param eraserResizable whether that picture is stretched to the picture's size
     */
    public GraffitiView(Context context, Bitmap bitmap, String eraserPath, boolean eraserResizable, GraffitiListener listener) {
        super(context);
        if (bitmap == null) {
            throw new IllegalArgumentException("no picture");
        }
        this.bitmap = bitmap;
        this.listener = listener;
        if (eraserPath != null) {
            eraserBitmap = BitmapFactory.decodeFile(eraserPath);
            if (eraserBitmap != null && eraserResizable) {
                eraserBitmap = Bitmap.createScaledBitmap(eraserBitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            }
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setPaintSize(float size) {
        paintSize = size;
    }

    public float getPaintSize() {
        return paintSize;
    }

    public void setPen(Pen pen) {
        this.pen = pen;
    }

    /**
     * Hand writing is the only shape.
     */
    public void setShape(Shape shape) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setIsDrawableOutside(boolean outside) {
        drawableOutside = outside;
    }

    /**
     * The screens pass -1, no magnifier; the view draws none.
     */
    public void setAmplifierScale(float scale) {
    }

    public boolean hasChanges() {
        return !items.isEmpty();
    }

    public void undo() {
        if (!items.isEmpty()) {
            items.remove(items.size() - 1);
            invalidate();
        }
    }

    /**
     * Draws the strokes into a full-size copy of the picture and hands it to onSave.
     */
    public void applyChanges() {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawItems(new Canvas(result));
        listener.onSave(result, eraserBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        scale = 1;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            scale = MeasureSpec.getSize(widthMeasureSpec) / w;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            scale = Math.min(scale, MeasureSpec.getSize(heightMeasureSpec) / h);
        }
        setMeasuredDimension(Math.round(w * scale), Math.round(h * scale));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!initialized && w > 0 && h > 0) {
            initialized = true;
            listener.onInitialized();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        drawItems(canvas);
        canvas.restore();
    }

    private void drawItems(Canvas canvas) {
        canvas.save();
        if (!drawableOutside) {
            canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        for (GraffitiItem item : items) {
            item.draw(canvas, paint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new GraffitiItem(pen, paintSize / scale, paintSource(), x, y);
                items.add(current);
                listener.onTouchStart(pen, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.lineTo(x, y);
                    listener.onItemChanged(current, false);
                }
                break;
            default:
                if (current != null) {
                    current.lineTo(x, y);
                    listener.onItemChanged(current, true);
                    current = null;
                }
                break;
        }
        invalidate();
        return true;
    }

    private GraffitiColor paintSource() {
        if (pen == Pen.ERASER) {
            return new GraffitiColor(eraserBitmap != null ? eraserBitmap : bitmap);
        }
        if (pen == Pen.MOSAIC) {
            if (mosaicBitmap == null) {
                // blocks of about a 30th of the shorter side, each the colour of its area
                int block = Math.max(4, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 30);
                Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / block),
                        Math.max(1, bitmap.getHeight() / block), true);
                mosaicBitmap = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
            }
            return new GraffitiColor(mosaicBitmap);
        }
        return new GraffitiColor(color);
    }
}
