/*
 * Draws its text mirrored left to right and aligned to the top: font padding is turned off, TOP is
 * added to the gravity, and onDraw draws the text layout itself instead of calling super, after
 * shifting it vertically by line height minus text size.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MirrorTopAlignedTextView extends TextView {

	public MirrorTopAlignedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MirrorTopAlignedTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		this.setIncludeFontPadding(false);
		this.setGravity(getGravity() | Gravity.TOP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    Matrix matrix = new Matrix();
	    matrix.postScale(-1, 1);
	    matrix.postTranslate(getWidth(), 0);
	    canvas.concat(matrix);
		final TextPaint paint = getPaint();
		// The paint is refreshed by hand because drawing the layout directly skips TextView's own
		// colour setup.
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();

		canvas.save();

		// Example: text size 40 and line height 47 move the layout 7 px down; a larger text size
		// moves it up.
		canvas.translate(0, -((int) (this.getTextSize() - this.getLineHeight())));
		// Before the first layout pass there is no Layout, and nothing is drawn.
		if (this.getLayout() != null) {
			this.getLayout().draw(canvas);
		}
		canvas.restore();
	}

}
