package com.garrirex.retro8;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v17.leanback.widget.ak;
import android.support.v17.leanback.widget.bb;
import android.support.v17.leanback.widget.bi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

@TargetApi(
        value = 17
)
public class TVIconHeaderItem extends bi {
    private float mUnselectedAlpha;

    public bi.a_2 onCreateViewHolder(ViewGroup parent) {
        // With base and pbase both 1, this returns the resource fraction unchanged.
        mUnselectedAlpha = parent.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        LayoutInflater inflater2 = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater2.inflate(R.layout.tv_icon_header_item, null);
        // Headers start at the unselected alpha until the select level changes.
        root.setAlpha(mUnselectedAlpha);
        return new bi.a_2(root);
    }

    public void onBindViewHolder(bb.a_2 ViewHolder, Object item) {
        final android.support.a.a_2.g headerItem = ((ak) item).b;

        View rootView = ViewHolder.h;

        rootView.setFocusable(true);
        ((ImageView) rootView.findViewById(R.id.header_icon))
                .setImageDrawable(android.support.v4.content.a_2.getDrawable(rootView.getContext(), R.drawable.star_bullet));

        ((TextView) rootView.findViewById(R.id.header_label)).setText(headerItem.a());
    }

    public void onUnbindViewHolder(bb.a_2 ViewHolder) {
    }

    public void onSelectLevelChanged(bi.a_2 ViewHolder) {
        // Alpha scales linearly from the unselected value up to 1 as the select level goes from 0
        // to 1. With 0.5 unselected and a level of 0.5, the alpha is 0.75.
        ViewHolder.h.setAlpha(mUnselectedAlpha + ViewHolder.a * (1.0f - mUnselectedAlpha));
    }
}
