/*
 * Holds a bitmap placed by its center with a rotation, a uniform scale and horizontal or vertical
 * flips. It draws itself onto a canvas and tests whether a point falls inside its rotated
 * rectangle. Corner positions use the current rotation together with a half-diagonal and corner
 * angle cached by updateBounds. updateBounds runs only from translate, refresh and accepted
 * setScale calls, so refresh must be called after construction before hit testing.
 */
package screen.recorder.modules.edit.picture.operation.photoframe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.modules.edit.picture.operation.addtext.PolygonHitTester;

public class RotatableSticker {
	protected Bitmap bitmap;
	protected boolean active;
	protected Point center = new Point();
	protected float rotation;
	protected float scale = 1.0f;

	protected boolean flippedVertical;
	protected boolean flippedHorizontal;

	
	/**
	 * Half the diagonal of the scaled bitmap; it stays zero until updateBounds runs.
	 */
	private float diagonal;
	/**
	 * Angle in degrees between the horizontal and the line from the center to the bottom-right
	 * corner.
	 */
	private float cornerAngle;

	Paint paint = new Paint();
	private Canvas canvas = null;
	
	private int borderColor = 0x9AFFFFFF;
	private int borderWidth = 3;
	private Paint borderPaint = new Paint();

	public RotatableSticker() {
		
	}
	public RotatableSticker(Bitmap bitmap, int x, int y ) {
		// Draws the source into a new ARGB_8888 bitmap, so the sticker keeps its own pixels apart
		// from the caller's bitmap.
		this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),  Bitmap.Config.ARGB_8888);
		canvas = new Canvas(this.bitmap);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		center.x = x;
		center.y = y;
		
		paint.setColor(0xFFFFFFFF); 
	    paint.setAntiAlias(true); 
	    paint.setStrokeWidth(2); 
	    
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(borderColor);
		borderPaint.setAntiAlias(true);
		
	}
	
	public boolean containsPoint(float x, float y) {
		List<PointF> corners = new ArrayList<PointF>();
		corners.add(getTopLeftPoint());
		corners.add(getTopRightPoint());
		corners.add(getBottomRightPoint());
		corners.add(getBottomLeftPoint());
		return new PolygonHitTester(corners).contains(x, y);
	}

	/**
	 * For a 200x100 bitmap at scale 1, the half-diagonal is about 111.8 and the corner angle about
	 * 26.57 degrees, so at rotation 0 the bottom-right corner lies 100 right of and 50 below the
	 * center.
	 */
	private PointF getCornerPoint(float angle) {
		PointF point = new PointF();
		double currentAngle = (rotation + angle) * Math.PI / 180.0;
		point.x = getCenter().x + (float) (diagonal * Math.cos(currentAngle));
		point.y = getCenter().y + (float) (diagonal * Math.sin(currentAngle));
		return point;
	}

	/**
	 * The nested save keeps rotation and flips away from the outer translate and scale, and the
	 * outer restore runs even when drawing throws.
	 */
	public void draw(Canvas canvas) {
		int count = canvas.save();
        try {
            canvas.translate(center.x, center.y);
            canvas.scale(scale, scale);
            int innerCount = canvas.save();
            canvas.rotate(rotation);
            canvas.scale(flippedHorizontal ? -1 : 1, flippedVertical ? -1: 1);
            // The bitmap is drawn centered on the origin, so rotation and flips pivot around the
            // sticker's center.
            canvas.drawBitmap(bitmap, -getBitmapWidth()/2, -getBitmapHeight()/2, paint);
            canvas.restoreToCount(innerCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restoreToCount(count);
	}

	public int getBitmapHeight() {
		if (null != bitmap) {
			return bitmap.getHeight();
		} else {
			return 0;
		}
	}

	public Point getCenter() {
		return center;
	}

	protected PointF getBottomLeftPoint() {
		return getCornerPoint(180 - cornerAngle);
	}

	protected PointF getTopLeftPoint() {
		// At -153.43 degrees in the 200x100 example, this gives the offset of minus 100 and minus
		// 50, which is the top-left corner.
		return getCornerPoint(cornerAngle - 180);
	}

	protected PointF getBottomRightPoint() {
		return getCornerPoint(cornerAngle);
	}

	protected PointF getTopRightPoint() {
		return getCornerPoint(-cornerAngle);
	}

	public Point getPosition() {
		return center;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScale() {
		return scale;
	}

	public int getBitmapWidth() {
		if (null != bitmap) {
			return bitmap.getWidth();
		} else {
			return 0;
		}
	}

	public boolean isActive() {
		return active;
	}

	public void translate(int dx, int dy) {
		center.x += dx;
		center.y += dy;
		updateBounds();
	}

	protected void updateBounds() {
		double width = (getBitmapWidth() * scale) / 2;
		double height = (getBitmapHeight() * scale) / 2;
		diagonal = (float) Math.sqrt((width * width) + (height * height));
		cornerAngle = (float) Math.toDegrees(Math.atan(height / width));
	}

	public void refresh() {
		updateBounds();
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setScale(float scale) {
		float w = getBitmapWidth() * scale;
		float h = getBitmapHeight() * scale;

		// prevent bm too small
		if (!(w >= 25 && h >= 25)) {
			return;
		}

		this.scale = scale;
		updateBounds();
	}

	public void setActive(boolean selected) {
		active = selected;
	}
}
