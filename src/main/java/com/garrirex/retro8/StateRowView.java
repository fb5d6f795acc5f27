/*
 * Stacks, with 8-pixel padding, a full-width image scaled to fit with its aspect ratio kept, and
 * centred text below it; the adapter fills icon and text and sets state.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tile for one saved state: its picture above its name. The click handlers read state.
 */
class StateRowView extends LinearLayout {

	SavedStateInfo state;
	ImageView icon;
	TextView text;

	public StateRowView(Context context) {
		super(context);

		this.setOrientation(VERTICAL);
		this.setPadding(8, 8, 8, 8);

		icon = new ImageView(context);
		icon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// adjustViewBounds lets the image's height follow the bitmap's aspect ratio under
		// WRAP_CONTENT.
		icon.setAdjustViewBounds(true);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		text = new TextView(context);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		this.addView(icon);
		this.addView(text);
	}
}
