/*
 * LinearLayout that draws a 1-pixel outline box with a small triangular tab on its top edge, just
 * inside its own bounds.
 */
package com.zennonix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
	
	int arrawHeight = 20;
	int arrawX = 30;
	int arrawHalfWidth = 20;
	int arrawWidth = 40;

	public CustomLinearLayout(Context context) {
		super(context);
		
		// Without this, a ViewGroup skips onDraw and the outline would never appear.
		setWillNotDraw(false);
	}
	
	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setWillNotDraw(false);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffffea98);
		paint.setStyle(Paint.Style.STROKE); 
		paint.setStrokeWidth(1); 
        
    	int height = getHeight();
        int width = getWidth();
    	
    	paint.setColor(0xffffea98);
    	final Path path = new Path();
    	path.reset();
    	// The box body starts arrawHeight (20) pixels down; the tab spans x 30 to 70 and peaks at
    	// x 50, y 1. Points sit 1 pixel in from the edges so the stroke is not clipped.
    	path.moveTo(1, arrawHeight);
    	path.lineTo(arrawX, arrawHeight);
    	path.lineTo(arrawX+arrawHalfWidth, 1);
    	
    	path.lineTo(arrawX+arrawWidth, arrawHeight); 
    	
    	path.lineTo(width-1, arrawHeight);
    	path.lineTo(width-1, height-1); 
    	
    	path.lineTo(1, height-1);
    	path.lineTo(1, arrawHeight); 
    	
	    canvas.drawPath(path, paint);
    }
}
