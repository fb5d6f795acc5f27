/*
 * Draws the row headers of the TV browse screen as a star icon beside the row name, with opacity
 * that follows how far each header is selected. onCreateViewHolder reads the unselected alpha
 * fraction into a field and inflates the header at that alpha; onSelectLevelChanged later scales
 * from that stored value up to full opacity.
 */
package com.garrirex.retro8;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowHeaderPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class TVIconHeaderItem extends RowHeaderPresenter {
    private float mUnselectedAlpha;

    public RowHeaderPresenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        mUnselectedAlpha = parent.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root takes no layout params from the header container.
        View root = inflater.inflate(R.layout.tv_icon_header_item, null);
        root.setAlpha(mUnselectedAlpha);
        return new RowHeaderPresenter.ViewHolder(root);
    }

    public void onBindViewHolder(Presenter.ViewHolder ViewHolder, Object item) {
        // Expects each header item to be a ListRow; its HeaderItem supplies the label text.
        final android.support.v17.leanback.widget.HeaderItem headerItem = ((ListRow) item).getHeaderItem();

        View rootView = ViewHolder.view;

        rootView.setFocusable(true);
        ((ImageView) rootView.findViewById(R.id.header_icon))
                .setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(rootView.getContext(), R.drawable.star_bullet));

        ((TextView) rootView.findViewById(R.id.header_label)).setText(headerItem.getName());
    }

    public void onUnbindViewHolder(Presenter.ViewHolder ViewHolder) {
    }

    public void onSelectLevelChanged(RowHeaderPresenter.ViewHolder ViewHolder) {
        // Linear blend from unselected alpha to 1: with 0.5 unselected, level 0 gives 0.5, level
        // 0.5 gives 0.75 and level 1 gives 1.0.
        ViewHolder.view.setAlpha(mUnselectedAlpha + ViewHolder.getSelectLevel() * (1.0f - mUnselectedAlpha));
    }
}
