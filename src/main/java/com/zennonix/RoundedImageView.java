/*
 * Clips the square image view to a rounded rectangle before its parent draws.
 */
package com.zennonix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A SquareImageView2 drawn with rounded corners.
 */
public class RoundedImageView extends SquareImageView2 {
	Path path = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is an eighth of the width, for example 25 px on a 200 px view.
		float radius = getWidth() / 8f;
		// Reset drops the shape left from the previous draw.
		path.reset();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
