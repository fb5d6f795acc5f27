package com.garrirex.retro8;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A simple extension of the LinearLayout class that holds
 * an icon above a text label.
 */
class SettingsIcon extends LinearLayout{
	/**
	 * The padding values are raw pixels, not dp. The icon is added first, so it always sits above
	 * the label.
	 */
	public SettingsIcon(Context context) {
		super(context);
		// Set orientation, gravity, padding
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setPadding(10, 10, 10, 10);
		// Create the icon
		icon = new ImageView(context);
		// The icon fills the cell, and FIT_CENTER scales it without changing its aspect ratio.
		icon.setLayoutParams(new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		text = new TextView(context);
		text.setPadding(0, 0, 0, 10);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		// Add the items to the layout
		addView(icon);
		addView(text);

	}
	// Child views
	ImageView icon;
	TextView text;
}
