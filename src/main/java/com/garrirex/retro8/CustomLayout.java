/*
 * Hosts one floating LinearLayout inside an AbsoluteLayout and, on every layout pass, stretches it
 * to the full width and pins it to the bottom edge. setFloater must run before the first layout,
 * because onLayout uses the floater field directly.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

class CustomLayout extends AbsoluteLayout {

    LinearLayout layout;
    
    public CustomLayout(Context context) {
        super(context);
    }
	
	public void setFloater(LinearLayout l)
	{
		addView(l, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout = l;
	}
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
		int viewWidth = right - left;
    	int viewHeight = bottom - top;
    	
    	// keep the floater full width and anchored to the bottom edge
    	layout.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.UNSPECIFIED));
    	layout.setMinimumWidth(viewWidth);
    	// Example: for a 1080x1920 view and a measured floater height of 300, the floater gets
    	// 1080x300 placed at x = 0, y = 1620.
    	layout.setLayoutParams(new AbsoluteLayout.LayoutParams(viewWidth , layout.getMeasuredHeight(), 0, viewHeight - layout.getMeasuredHeight()));

        // The new params are set before the superclass lays out children, so AbsoluteLayout places
        // the floater with this pass's values.
        super.onLayout(changed, left, top, right, bottom);
    }
}
