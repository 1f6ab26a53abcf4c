/*
 * An ImageView subclass that provides the three standard View constructors, including the
 * AttributeSet ones that layout inflation calls. It keeps ImageView's own measuring, unlike
 * SquareImageView2.
 */
package com.zennonix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;

public class SquareImageView extends ImageView {
	int id = -1;
	HashMap<Integer,Integer> idList = new HashMap<Integer,Integer>();
	    
	public SquareImageView(Context context) { 
		super(context);
	}
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
}
