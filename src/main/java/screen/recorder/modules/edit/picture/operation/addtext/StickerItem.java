/*
 * Keeps one bitmap sticker on a canvas, given by its center point, a uniform scale, a clockwise
 * rotation in degrees and optional flips. Changes to size or scale refresh a cached half-diagonal
 * (length and angle), and every corner point is worked out from it, so recalculateDiagonal must
 * run before the corners are used. The corners feed three things: the point-inside test through
 * PolygonHitTester, the circles hit-tested around the top-left and bottom-right handles, and the
 * positions where the border and the delete and rotate icons are drawn. Subclasses can fill the
 * bitmap themselves and then call recalculateDiagonal.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class StickerItem {

	/**
	 * Center of the sticker in canvas coordinates; draw places the bitmap's middle here.
	 */
	protected Point position = new Point();
	protected float rotation;//in degree, rotated clockwise
	protected float scale = 1F;//1 means 100%
	protected boolean selectable;
    protected boolean locked;
    protected boolean flipHorizontal;
    protected boolean flipVertical;
    protected Bitmap bitmap;
	Paint paint = new Paint();
	private Canvas bitmapCanvas = null;
    protected Bitmap rotateIcon;
    protected Bitmap deleteIcon;
    private int strokeColor = 0x9AFFFFFF;
    private int strokeWidth = 3;
    private Paint borderPaint = new Paint();
    /**
     * Distance from the center to any corner after scaling, refreshed by recalculateDiagonal.
     */
    private float diagonalLength;
    /**
     * Angle from the horizontal center line to the bottom-right corner before rotation.
     */
    private float diagonalAngle;//in degree
	
	public StickerItem(){}

	/**
	 * Sets up only the border paint and leaves the bitmap null, so a subclass has to create it.
	 */
	public StickerItem(String text) {
		borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(strokeColor);
        borderPaint.setAntiAlias(true);
	}
	
	public StickerItem(Bitmap _bitmap, int x, int y, Bitmap rotateIcon, Bitmap deleteIcon) {
		
		// Copies the source into a new ARGB_8888 bitmap owned by this sticker instead of keeping a
		// reference to the caller's bitmap.
		bitmap = Bitmap.createBitmap(_bitmap.getWidth(), _bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.drawBitmap(_bitmap, 0, 0, paint);
		
		position.x = x;
		position.y = y;
		
		this.rotateIcon = rotateIcon;
		this.deleteIcon = deleteIcon;
		
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2.0F);
		
		borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(strokeColor);
        borderPaint.setAntiAlias(true);
	}

	//call it whenever position or size is changed
	protected void recalculateDiagonal(){
		// Example: a 200x100 bitmap at scale 1 gives half sizes 100 and 50, a diagonal of about
		// 111.8 and an angle of about 26.57 degrees.
		double halfWidth = getBitmapWidth() * scale / 2;
        double halfHeight = getBitmapHeight() * scale / 2;
        diagonalLength = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
        diagonalAngle = (float) Math.toDegrees(Math.atan(halfHeight / halfWidth));
	}

	private PointF getCornerPoint(float angle){
        PointF ptCorner = new PointF();
        // On Android's y-down canvas a growing angle turns clockwise, which matches the rotation
        // field.
        ptCorner.x = getPosition().x + (float) (diagonalLength * Math.cos(Math.PI * (rotation + angle) / 180));
        ptCorner.y = getPosition().y + (float) (diagonalLength * Math.sin(Math.PI * (rotation + angle) / 180));
        return ptCorner;
    }

    /**
     * Returns the live Point, so changing it moves the sticker directly.
     */
    public Point getPosition(){
	    return position;
    }

	public int getBitmapWidth() {
		if(bitmap != null){
			return bitmap.getWidth();
		}
		else{
			return 0;
		}
	}
	
	public int getBitmapHeight() {
		if(bitmap != null){
			return bitmap.getHeight();
		}
		else{
			return 0;
		}
	}

	public Point getLocation() {
		return position;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScale() {
		return scale;
	}

	public boolean isSelectable() {
		return selectable;
	}

    public boolean isLocked(){
	    return locked;
    }

	public void move(int deltaX, int deltaY) {
		position.x = position.x + deltaX;
		position.y = position.y + deltaY;
		recalculateDiagonal();
	}

	// handleFlag 1: top-left handle, 3: bottom-right handle
	public boolean hitHandle(float x, float y, int handleFlag){
        PointF ptHandleCenter = null;
        if(1 == handleFlag){
            ptHandleCenter = getTopLeftCorner();
        }
        else if(3 == handleFlag){
            ptHandleCenter = getBottomRightCorner();
        }
        // drawHandles centers each icon on its corner, so the hit circle is centered there too.
        float distanceToCenter = (float) Math.sqrt((x - ptHandleCenter.x) * (x - ptHandleCenter.x)
                + (y - ptHandleCenter.y) * (y - ptHandleCenter.y));
        if(Math.abs(distanceToCenter) <= 50.0F){
            return true;
        }
        return false;
    }

	/**
	 * Only recomputes the corner geometry; it does not set position from the argument.
	 */
	public void onMoved(Point newPosition) {
		recalculateDiagonal();
	}

	public void setRotation(float degree) {
		this.rotation = degree;
	}

	public void setScale(float scale) {
		// Ignores any scale that would shrink either side below 25 px, e.g. a 100x40 bitmap at 0.5
		// gives a height of 20 and keeps its old scale.
		if(getBitmapWidth() * scale < 25.0F || getBitmapHeight() * scale < 25.0F){
			return;
		}
		this.scale = scale;
		recalculateDiagonal();
	}

	public void setSelectable(boolean b) {
		this.selectable = b;
	}

    public void setLocked(boolean locked){
	    this.locked = locked;
    }

	public boolean containsPoint(float pointX, float pointY) {
        // Corners are added in order around the edge (TL, TR, BR, BL), so the even-odd ray test
        // sees a proper rotated quad.
        List<PointF> pointFs = new ArrayList<PointF>();
        pointFs.add(getTopLeftCorner());
        pointFs.add(getTopRightCorner());
        pointFs.add(getBottomRightCorner());
        pointFs.add(getBottomLeftCorner());
        PolygonHitTester hitTester = new PolygonHitTester(pointFs);
        if(hitTester.contains(pointX, pointY)){
            return true;
        }
        return false;
	}
	
    public void draw(Canvas canvas) {
    	
    	int saveCount = canvas.save();
    	
        try {
        	canvas.translate(position.x, position.y);
        	canvas.scale(scale, scale);
        	// Nested save so that rotation and flip apply only to the bitmap, inside the translate
        	// and scale.
        	int count = canvas.save();
        	canvas.rotate(rotation);
        	canvas.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        	// Drawing at minus half the size centers the bitmap on the origin, so rotating and
        	// flipping pivot on its middle.
        	canvas.drawBitmap(bitmap, -getBitmapWidth() / 2, -getBitmapHeight() / 2, paint);
        	canvas.restoreToCount(count);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Runs even after a caught exception, which puts the canvas back to its state before draw.
        canvas.restoreToCount(saveCount);
    }
    
    public void drawHandles(Canvas canvas){
        //border
        int saveCount = canvas.save();
        // drawBorder changes the matrix, so it is wrapped in save and restore before the icons are
        // drawn in plain canvas coordinates.
        drawBorder(canvas);
        canvas.restoreToCount(saveCount);
        //icons
        PointF leftTopCorner = getTopLeftCorner();
        canvas.drawBitmap(deleteIcon, leftTopCorner.x - deleteIcon.getWidth() / 2, leftTopCorner.y - deleteIcon.getHeight() / 2, paint);
        PointF rightBottomCorner = getBottomRightCorner();
        canvas.drawBitmap(rotateIcon, rightBottomCorner.x - rotateIcon.getWidth() / 2, rightBottomCorner.y - rotateIcon.getHeight() / 2, paint);
    }

    private void drawBorder(Canvas canvas){
        try {
            if (strokeWidth > 0) {
                // Pulls the rectangle in by half the stroke (3/2 = 1 in integer math) so the
                // stroke stays inside the bitmap's bounds.
                RectF boundsRect = new RectF(strokeWidth / 2,
                        strokeWidth / 2,
                        getBitmapWidth() - strokeWidth / 2,
                        getBitmapHeight() - strokeWidth / 2);
                PointF ptLeftTopCorner = getTopLeftCorner();
                // The border's origin is placed on the rotated top-left corner, and the rotation
                // then turns the rectangle around that corner.
                canvas.translate(ptLeftTopCorner.x, ptLeftTopCorner.y);
                canvas.scale(scale, scale);
                canvas.rotate(rotation);
                canvas.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
                canvas.drawRoundRect(boundsRect, 6, 6, borderPaint);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    protected PointF getTopLeftCorner(){
        // At rotation 0 this gives about -153.4 degrees for a 200x100 bitmap, i.e. (-100, -50)
        // from the center.
        return getCornerPoint(-180 + diagonalAngle);
    }

    protected PointF getTopRightCorner(){
        return getCornerPoint(-diagonalAngle);
    }

    protected PointF getBottomLeftCorner(){
        return getCornerPoint(180 - diagonalAngle);
    }

    protected PointF getBottomRightCorner(){
        return getCornerPoint(diagonalAngle);
    }
}
