/*
 * A horizontal row, built in code, that pairs an icon with a text label; the element field is left
 * for the owner to fill.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrirex.retro8.touchcontrol.ControllerGraphicElement;

class ElementItemView extends LinearLayout{
	
	ControllerGraphicElement element;
	ImageView icon; 
	TextView text;
	public ElementItemView(Context context) {
		super(context);
		
		this.setOrientation(HORIZONTAL);
		this.setBackgroundResource(R.drawable.cartback);
		
		icon = new ImageView(context);
		// Both children share this one params object with equal weight 0.5, so they split the
		// row's width evenly.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,.5f);
		icon.setLayoutParams(params);
		// FIT_START scales the image down to fit and keeps it against the start edge instead of
		// centring it.
		icon.setScaleType(ImageView.ScaleType.FIT_START);
		
		text = new TextView(context);
		text.setPadding(10, 0, 0, 0);
		
		text.setLayoutParams(params);
		
		
		this.addView(icon);
		this.addView(text);
	}
	
}
