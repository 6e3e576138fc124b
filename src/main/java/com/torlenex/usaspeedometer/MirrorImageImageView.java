/*
 * Draws its image flipped left to right by scaling x by -1 and then shifting right by the view
 * width, so x=0 maps to the right edge before the normal drawing runs.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MirrorImageImageView extends ImageView {
	
	private Context context;

	public MirrorImageImageView(Context context, AttributeSet attrs) {	
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	    Matrix matrix = new Matrix();
	    matrix.postScale(-1, 1);
	    matrix.postTranslate(getWidth(), 0);
	    canvas.concat(matrix);
	    super.onDraw(canvas);
	}

}
