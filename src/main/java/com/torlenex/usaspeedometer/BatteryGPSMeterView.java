/*
 * Draws a meter inside a square whose side is the layout height: a background bitmap, a black
 * stroked arc on top of it, and an optional central bitmap over both. setPercent turns a
 * percentage into the arc's sweep, and setDrawingRectangles sizes both squares and the stroke.
 * useCyanArc swaps the background bitmap. Every draw starts the arc at 134 degrees.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class BatteryGPSMeterView extends View {
	private float sweepAngle;
	public Bitmap centralGraphic;
	private RectF arcBounds, bitmapBounds;
	private Bitmap backgroundBitmap;
	public Paint arcPaint, textPaint;
	public boolean mirrored = false;

	public BatteryGPSMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint = new Paint();
		arcPaint.setColor(Color.BLACK);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAlpha(255);

		textPaint = new Paint();
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(UnitConversions.dpToPx(15f, context));
        textPaint.setFakeBoldText(true);
        textPaint.setAlpha(255);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        
        arcBounds = new RectF();
		bitmapBounds = new RectF();
		// Only the layout height is used later. It sizes both squares, and -1 is the fallback when
		// the attribute gives no dimension.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height });
		a.getDimensionPixelSize(0, -1);
		int layout_height = a.getDimensionPixelSize(1, -1);
		a.recycle();

		setDrawingRectangles(layout_height);

		backgroundBitmap = ((BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.gps_battery_arc)).getBitmap();
	}
	
	public void setCentralGraphic(Bitmap graphic) {
		centralGraphic = graphic;
	}
	
	@Override
	public void onDraw(Canvas c) {
		// The horizontal flip across the view width happens when mirrored is false, so a false
		// flag draws the reflected picture.
		if (!mirrored) {
			Matrix flip = new Matrix();
			flip.postScale(-1f, 1f);
			flip.postTranslate((float)this.getWidth(), 0f);
			c.concat(flip);
		}
		c.drawBitmap(backgroundBitmap, null, bitmapBounds, null);
		c.drawArc(arcBounds, 134f, sweepAngle, false, arcPaint);
		if (centralGraphic != null) c.drawBitmap(centralGraphic, null, bitmapBounds, null);

		
	}
	


	public void setPercent(float percent) {
				// The sweep shrinks as the percentage grows, out of a full span of 272 degrees.
				// For example, 25 gives 272 - 68 = 204 degrees, 100 gives 0, and 0 gives 272.
				// Values outside 0 to 100 are not clamped.
				sweepAngle = 272f - (percent/100f)*272f;
				this.invalidate();
			
	}
	
	/**
	 * Both rectangles are the same height-by-height square at the top-left corner. The stroke is
	 * 24% of the height, so 100 px gives a 24 px stroke.
	 */
	public void setDrawingRectangles(float height) {
		bitmapBounds.top = 0f;
		bitmapBounds.left = 0f;
		bitmapBounds.bottom = height;
		bitmapBounds.right = height;

		arcBounds.top = 0f;
		arcBounds.left = 0f;
		arcBounds.bottom = height;
		arcBounds.right = height;
		arcPaint.setStrokeWidth(0.24f*height);
		this.invalidate();
	}
	
	/**
	 * Only the background changes; the current sweep and central graphic stay as they are.
	 */
	public void useCyanArc() {
		backgroundBitmap = ((BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.gps_battery_arc_cyan)).getBitmap();
		this.invalidate();
	}
	

}
