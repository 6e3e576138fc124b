/*
 * Shows a horizontal compass strip that scrolls left in proportion to heading. The strip bitmap is
 * scaled to a 1080:73 width-to-height ratio, and pixelsPerDegree is its width divided by 1080, so
 * the strip spans 1080 degrees. onDraw recomputes the draw rectangle on each pass, and
 * setCompassHeight rebuilds the bitmap for a new height.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LinearCompassView extends View {
	private Bitmap compassBitmap;
	public float heading = 0f;
	public boolean mirrored = false;
	private int compassHeight, compassWidth;
	private float pixelsPerDegree;
	private Rect drawRect;
	

	
	public LinearCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height });
		a.getDimensionPixelSize(0, -1);
		a.getDimensionPixelSize(1, -1);
		a.recycle();
		Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.linear_compass);
		
		// The strip keeps the 1080:73 ratio, so a 73 px height gives a 1080 px width.
		compassHeight = UnitConversions.dpToPx(51.1f, context);
		compassWidth = (int) (compassHeight*(1080f/73f));
		compassBitmap = Bitmap.createScaledBitmap(rawBitmap, compassWidth, compassHeight, false);

		pixelsPerDegree = ((float)compassWidth)/1080f;
		// onDraw overwrites left and right, so this starting offset only sets top and bottom in
		// practice.
		drawRect = new Rect(-compassWidth*450/1080, 0, compassWidth - (compassWidth*450/1080), compassHeight);
		
		
	} 
	
	@Override
	public void onDraw(Canvas c) {
		// The flip happens only when mirrored is true.
		if (mirrored) {
			Matrix flip = new Matrix();
			flip.postScale(-1f, 1f);
			flip.postTranslate((float)this.getWidth(), 0f);
			c.concat(flip);
		}
		super.onDraw(c);
		// With a width of 1080 px and heading 90, the rectangle runs from -90 to 990, shifting the
		// strip 90 px left. Heading is not wrapped or clamped.
		drawRect.left = -((int)(heading*pixelsPerDegree));
		drawRect.right = (compassWidth - (int)(heading*pixelsPerDegree));
		c.drawBitmap(compassBitmap, null, drawRect, null);
		
	}
	
	
	/**
	 * 14.7945... equals 1080/73, the same ratio the constructor uses. Nothing here invalidates the
	 * view.
	 */
	public void setCompassHeight(int height) {
		Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.linear_compass);
		compassHeight = height;
		compassWidth = (int) (compassHeight*14.794520547945206);
		compassBitmap = Bitmap.createScaledBitmap(rawBitmap, compassWidth, compassHeight, false);

		pixelsPerDegree = ((float)compassWidth)/1080f;
		drawRect = new Rect(-compassWidth*450/1080, 0, compassWidth - (compassWidth*450/1080), compassHeight);
	}
	


}
