/*
 * Builds one bullet-list row in code: a star image followed by white text that callers fill in
 * through the public text field.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class BulletPoint extends LinearLayout {
    private ImageView star;
    public TextView text;

    public BulletPoint(Context context) {
        super(context);

        // AbsListView layout params let this view serve as a row inside a list.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP | Gravity.LEFT);
        setPadding(5, 20, 5, 20);

        star = new ImageView(context);
        // The star fills its slot but FIT_START scales it to the slot's top-left corner, next to
        // the text's first line.
        star.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        star.setScaleType(ImageView.ScaleType.FIT_START);
        star.setImageResource(R.drawable.star_bullet);

        text = new TextView(context);
        text.setPadding(0, 0, 0, 10);
        text.setGravity(Gravity.LEFT);
        text.setTextColor(getResources().getColor(android.R.color.white));

        addView(star);
        addView(text);
    }
}
