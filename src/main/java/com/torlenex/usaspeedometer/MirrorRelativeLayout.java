/*
 * Lays out children as a RelativeLayout but mirrors what its own onDraw draws, and remaps the x of
 * each intercepted touch around centerX so taps line up with the flipped drawing. centerX is
 * worked out once in the constructor from the screen width and rotation, so it is not updated on
 * later rotation. The context must be an Activity, or the casts throw.
 */
package com.torlenex.usaspeedometer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.RelativeLayout;

public class MirrorRelativeLayout extends RelativeLayout {
	private int screenWidth, centerX, orientation;

	public MirrorRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(Color.TRANSPARENT);

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		
		int rotation =  ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
		
		// 1 = rotated sideways, 0 = upright
		if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
			orientation = 1;
		} else {
			orientation = 0;
		}

		screenWidth = metrics.widthPixels;

		if (orientation == 0) {
			centerX = screenWidth / 2;
		} else {
			// When rotated sideways the centre is a quarter of the screen width; for example, 1920
			// px gives 480.
			centerX = (int) (screenWidth * .25);
		}

	}

	@Override
	public void onDraw(Canvas canvas) {
		Matrix matrix = new Matrix();
		matrix.postScale(-1, 1);
		matrix.postTranslate(getWidth(), 0);
		canvas.concat(matrix);

		super.onDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Mirror the touch x position around centerX to match the flipped drawing.
		int offset = (int) Math.abs(centerX - event.getRawX());
		float newX;
		if (event.getRawX() <= centerX) {
			newX = offset + centerX;
		} else {
			newX = centerX - offset;
		}

		event.setLocation(newX, event.getY());

		// Returning false leaves every event with the children after its x has been changed.
		return false;
	}

}
