/*
 * Draws a thick red arc from 150 degrees and, when showSecondaryArcs is set, a thin green arc from
 * 149.5 degrees with two one-degree ticks at its start and end. All geometry comes from
 * setLayoutWidth; until it is called the bounds are null and onDraw draws nothing. The angle
 * setters don't invalidate, so callers must request a redraw themselves.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Circle extends View {
	private RectF redBounds, greenBounds, innerArcBounds, greenOffsetBounds;
	private Paint redPaint, greenPaint, innerArcPaint, greenOffsetPaint;
	private float redAngle;
	public float greenAngle;
	private int layoutWidth, redStrokeWidth, greenStrokeWidth, innerArcStrokeWidth, greenOffsetStrokeWidth;
	public boolean showSecondaryArcs = true, mirrored = false;

	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);
		context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height }).recycle();
		greenAngle = 0;

		redPaint = new Paint();
		redPaint.setAntiAlias(true);
		redPaint.setStyle(Paint.Style.STROKE);
		redPaint.setColor(0xffb80000);
		redPaint.setAlpha(255);

		greenPaint = new Paint();
		greenPaint.setAntiAlias(true);
		greenPaint.setStyle(Paint.Style.STROKE);
		greenPaint.setColor(Color.GREEN);
		greenPaint.setAlpha(255);

		innerArcPaint = new Paint();
		innerArcPaint.setAntiAlias(true);
		innerArcPaint.setStyle(Paint.Style.STROKE);
		innerArcPaint.setColor(Color.GREEN);
		innerArcPaint.setAlpha(255);

		greenOffsetPaint = new Paint();
		greenOffsetPaint.setAntiAlias(true);
		greenOffsetPaint.setStyle(Paint.Style.STROKE);
		greenOffsetPaint.setColor(Color.GREEN);
		greenOffsetPaint.setAlpha(255);
		
		redAngle = 0f;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Unlike the battery meter, this view flips only when mirrored is true.
		if (mirrored) {
			Matrix flip = new Matrix();
			flip.postScale(-1f, 1f);
			flip.postTranslate((float)this.getWidth(), 0f);
			canvas.concat(flip);
		}
		super.onDraw(canvas);

		// The bounds stay null until setLayoutWidth runs.
		if (redBounds != null && greenBounds != null) {
			canvas.drawArc(redBounds, 150f, redAngle, false, redPaint);
			if (showSecondaryArcs) {
				canvas.drawArc(greenBounds, 149.5f, greenAngle, false, greenPaint);
				// This tick marks the fixed start of the green arc.
				canvas.drawArc(innerArcBounds, 149.5f, 1, false, innerArcPaint);
				// This tick follows the end of the green arc, so it moves as greenAngle changes.
				canvas.drawArc(greenOffsetBounds, 149.5f + greenAngle, 1, false, greenOffsetPaint);
			}
		}
	}

	public float getRedAngle() {
		return redAngle;
	}

	public float getGreenAngle() {
		return greenAngle;
	}

	/**
	 * No invalidate happens here, so the new angle appears on the next draw.
	 */
	public void setRedAngle(float angle) {
		redAngle = angle;
	}

	public void setGreenAngle(float angle) {
		greenAngle = angle;
	}

	// derives stroke widths and arc bounds from the layout width
	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
		// A width of 1000 gives stroke widths of 47 for red, 5 for green and 35 for the ticks.
		redStrokeWidth = (int) (this.layoutWidth * 0.047);
		redPaint.setStrokeWidth(redStrokeWidth);
		greenStrokeWidth = (int) (this.layoutWidth * 0.005);
		greenPaint.setStrokeWidth(greenStrokeWidth);
		innerArcStrokeWidth = greenOffsetStrokeWidth = (int) (this.layoutWidth*0.035);
		innerArcPaint.setStrokeWidth(innerArcStrokeWidth);
		greenOffsetPaint.setStrokeWidth(greenOffsetStrokeWidth);

		// Each edge is inset by half the stroke plus 7.6% of the width, which keeps the stroke
		// inside the view. With 1000, that is 23 + 76 = 99 from the left and top and 1000 - 99 =
		// 901 on the right and bottom.
		redBounds = new RectF(
				(int) (redStrokeWidth * 0.5) + (int) (this.layoutWidth * 0.076),
				(int) (redStrokeWidth * 0.5) + (int) (this.layoutWidth * 0.076),
				layoutWidth - (int) (redStrokeWidth * 0.5)
						- (int) (this.layoutWidth * 0.076),
				layoutWidth - (int) (redStrokeWidth * 0.5)
						- (int) (this.layoutWidth * 0.076));
		// With 1000, the inset is 2 + 4 = 6, so the box spans 6 to 994.
		greenBounds = new RectF(
				(int) (greenStrokeWidth * 0.5) + (int) (this.layoutWidth * 0.004),
				(int) (greenStrokeWidth * 0.5) + (int) (this.layoutWidth * 0.004),
				layoutWidth - (int) (greenStrokeWidth * 0.5)
						- (int) (this.layoutWidth * 0.004),
				layoutWidth - (int) (greenStrokeWidth * 0.5)
						- (int) (this.layoutWidth * 0.004));
		
		// With 1000, the inset is 17 + 4 = 21, so the box spans 21 to 979.
		innerArcBounds = new RectF(
				(int) (innerArcStrokeWidth * 0.5) + (int) (this.layoutWidth * 0.004),
				(int) (innerArcStrokeWidth * 0.5) + (int) (this.layoutWidth * 0.004),
				layoutWidth - (int) (innerArcStrokeWidth * 0.5)
						- (int) (this.layoutWidth * 0.004),
				layoutWidth - (int) (innerArcStrokeWidth * 0.5)
						- (int) (this.layoutWidth * 0.004));		
		// Both tick arcs share this one RectF object, so changing either bounds changes both.
		greenOffsetBounds = innerArcBounds;
		// postInvalidate lets this be called off the UI thread.
		postInvalidate();
	}
}
