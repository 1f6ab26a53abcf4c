/*
 * An ImageView subclass that always lays out as a square, with the side set by the width that
 * ImageView's own measuring picks. Its three constructors only forward to the superclass.
 */
package com.zennonix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;

public class SquareImageView2 extends ImageView {
	int id = -1;
	HashMap<Integer,Integer> idList = new HashMap<Integer,Integer>();
	    
	public SquareImageView2(Context context) { 
		super(context);
	}
	
	public SquareImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is discarded. A view measured 300 pixels wide reports 300x300 even when
		// the parent offered only 100 pixels of height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int width = this.getMeasuredWidth(); //Width of the View.
	    this.setMeasuredDimension(width, width); //Forcing the height equal to width.
	    
	}
	
}
