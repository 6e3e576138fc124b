/*
 * Draws a 40dp arrow bitmap rotated by `arrowRotation`; while Main's `controlPanelEnabled` is set
 * it also draws a ring that grows from the centre and fades as it grows. The context must be a
 * Main. `onMeasure` fixes the view at 124dp square and sets `maxRadius`, which `onDraw` uses, and
 * `onDraw` ends with `invalidate`, so the view redraws continuously.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public class PulseArrowView extends View {

	private Bitmap bitmap;
	private Paint paint;
	private float width;
	private float height;
	private int arrowSize;
	private float maxRadius;
	public float pulseRadius;
	private double pulsePhase = 0;
	private int strokeWidth;
	public float arrowRotation = 0;
	private Main mainActivity;
	private Context context;
	private long lastFrameTime;

	// Constructor
	public PulseArrowView(Context context) {
		super(context);
		this.context = context;
		mainActivity = (Main) context;
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_arrow);
		arrowSize = UnitConversions.dpToPx(40, getContext());
		bitmap = Bitmap.createScaledBitmap(bitmap, arrowSize, arrowSize, false);
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAlpha(255);
		strokeWidth = UnitConversions.dpToPx(8, context);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		lastFrameTime = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.rotate(arrowRotation, width / 2, height / 2); // Rotate the
																														// canvas to reflect
																														// the rotation of the
																														// arrow.

		if (mainActivity.controlPanelEnabled) {

			long time = SystemClock.elapsedRealtime();
			// The ring radius wraps at `maxRadius`. With `maxRadius` 50 and phase 75, the radius
			// is 25 and alpha is 255 × (1 − 0.5) ≈ 127.
			pulseRadius = (float) (pulsePhase % (maxRadius));
			paint.setAlpha((int) (255.0 * (1.0 - (double) pulseRadius / maxRadius)));
			canvas.drawCircle(width / 2, height / 2, pulseRadius, paint);
			// The y offset uses the width, which equals the height here.
			canvas.drawBitmap(bitmap, width / 2 - arrowSize / 2, width / 2 - arrowSize / 2, null);

			// Phase advances only when over 10ms passed since the previous frame, while
			// `lastFrameTime` updates every frame.
			if (time - lastFrameTime > 10) {
				pulsePhase += 1.5;
			}
			lastFrameTime = time;
			// Resetting the phase keeps it bounded.
			if (pulsePhase > 10000000)
				pulsePhase = 0;

		} else {
			canvas.drawBitmap(bitmap, width / 2 - arrowSize / 2, width / 2 - arrowSize / 2, null);
		}

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredDimension = UnitConversions.dpToPx(124, getContext());
		width = desiredDimension;
		height = desiredDimension;
		// Subtracting the full stroke width keeps the thick ring inside the view at its largest
		// radius.
		maxRadius = height / 2 - strokeWidth;
		// Measure specs are ignored; the size is always 124dp.
		setMeasuredDimension(Math.round(width), Math.round(height));
	}

	// Method to set the color of the circle that represents a pulse. (red for
	// 0, green otherwise).
	public void setCirclePaintColor(int i) {
		int color = i == 0 ? Color.RED : Color.GREEN;
		paint.setColor(color);
	}

	// set rotation for arrow bitmap
	public void setArrowRotation(float rotation) {
		arrowRotation = rotation; // set rotation of arrow
	}
}
