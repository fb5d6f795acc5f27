/*
 * Grid row showing a fixed-size cover icon beside a text label. It also keeps the RomInfo it
 * displays, so click handlers can get the rom back from the view.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ArchiveRomRowView extends LinearLayout {

	ImageView icon;
	TextView text;
	RomInfo rom;
	
	public ArchiveRomRowView(Context context) {
		super(context);
		
		setOrientation(HORIZONTAL);
		setBackgroundResource(R.drawable.cartback);
		
		icon = new ImageView(context);
		
		final float scale = context.getResources().getDisplayMetrics().density;		
		// Converts 100x68 dp to pixels, with +0.5f rounding to nearest. For example, density 1.5
		// gives 150x102 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (100 * scale + 0.5f), (int) (68 * scale + 0.5f));
		icon.setLayoutParams(params);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		text = new TextView(context);
		// This padding is in raw pixels, not dp.
		text.setPadding(10, 0, 0, 0);
		
		addView(icon);
		addView(text);
	}
}
