/*
 * Draws a filled green shape: a rectangle across the view's full width whose bottom edge dips into
 * a V-shaped arrow. Each constructor converts the arrow and offset sizes from dp to pixels with
 * Utils.convertDpToPixel, so the shape scales with screen density. onDraw passes a fixed 15 dp
 * bottom to fillArraw, which traces the outline as one closed Path and fills it with the shared
 * anti-aliased paint.
 */
package com.zennonix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import common.Utils;

public class ArrawDrawView extends View implements ICommon {
    private Paint paint = new Paint();
    /**
     * These pixel defaults are replaced in every constructor by values converted from 9, 13 and 6
     * dp.
     */
    int arrawWidth = 24;
    int arrawHeight = 26;
    int arrawHalfHeight = 13;
    int bound;
    int messageDateOffsetY;
    int imageDateOffsetY;
    public ArrawDrawView(Context context) {
        super(context);
        arrawWidth = (int)Utils.convertDpToPixel(9, context);
        arrawHeight = (int)Utils.convertDpToPixel(13, context);
        arrawHalfHeight = (int)Utils.convertDpToPixel(6, context);
        bound = (int)Utils.convertDpToPixel(0, context);
        messageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        imageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        paint.setAntiAlias(true);
        System.out.println("ChatroomDrawView 006");
        invalidate();
    }
    public ArrawDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrawWidth = (int)Utils.convertDpToPixel(9, context);
        arrawHeight = (int)Utils.convertDpToPixel(13, context);
        arrawHalfHeight = (int)Utils.convertDpToPixel(6, context);
        bound = (int)Utils.convertDpToPixel(0, context);
        messageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        imageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        paint.setAntiAlias(true);
        System.out.println("ChatroomDrawView 006");
        invalidate();
    }
    public ArrawDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrawWidth = (int)Utils.convertDpToPixel(9, context);
        arrawHeight = (int)Utils.convertDpToPixel(13, context);
        arrawHalfHeight = (int)Utils.convertDpToPixel(6, context);
        bound = (int)Utils.convertDpToPixel(0, context);
        messageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        imageDateOffsetY = (int)Utils.convertDpToPixel(14, context);
        paint.setAntiAlias(true);
        System.out.println("ChatroomDrawView 006");
        invalidate();
    }
    // Fills a rectangle with a downward-pointing arrow along its bottom edge
    private void fillArraw(boolean isSender, Canvas canvas, int color, Paint.Style style, Paint paint, int left, int right, int top, int bottom) {
        paint.setColor(color);
        paint.setStyle(style);
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom - arrawHeight);
        // With right = 200 and arrawWidth = 18 px, the tip sits at x = (200 - 18) / 2 = 91 and the
        // notch edges sit at 109 and 73, each arrawHeight above bottom. The path then returns to
        // left and closes at the top-left corner.
        path.lineTo((right - arrawWidth) / 2 + arrawWidth, bottom - arrawHeight);
        path.lineTo((right - arrawWidth) / 2, bottom);
        path.lineTo((right - arrawWidth) / 2 - arrawWidth, bottom - arrawHeight);
        path.lineTo(left, bottom - arrawHeight);
        path.lineTo(left, top);
        canvas.drawPath(path, paint);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shape is 15 dp tall whatever the view's height, and the arrow takes 13 dp of it,
        // leaving roughly a 2 dp band of plain rectangle above the notch. The colour 0xff408f4d is
        // an opaque ARGB value.
        fillArraw(true, canvas, 0xff408f4d, Paint.Style.FILL, paint, 0, canvas.getWidth(), 0, (int)Utils.convertDpToPixel(15, getContext()));
    }

    /**
     * Returns the runtime class's simple name, so a subclass reports its own name rather than
     * ArrawDrawView.
     */
    public String getName() {
        return getClass().getSimpleName();
    }
}
