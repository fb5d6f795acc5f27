// Stand-in for leanback-v17's ListRowPresenter: shows a ListRow's items in a horizontal scrolling strip.
package android.support.v17.leanback.widget;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ListRowPresenter extends RowPresenter {
    static class ListRowViewHolder extends RowPresenter.ViewHolder {
        final LinearLayout mStrip;
        final List<Presenter> mItemPresenters = new ArrayList<>();
        final List<Presenter.ViewHolder> mItemHolders = new ArrayList<>();
        ObjectAdapter.DataObserver mObserver;

        ListRowViewHolder(HorizontalScrollView view, LinearLayout strip) {
            super(view);
            mStrip = strip;
        }
    }

    @Override
    public RowPresenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        HorizontalScrollView scroll = new HorizontalScrollView(parent.getContext());
        LinearLayout strip = new LinearLayout(parent.getContext());
        scroll.addView(strip);
        return new ListRowViewHolder(scroll, strip);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        final ListRowViewHolder vh = (ListRowViewHolder) viewHolder;
        vh.mRow = (ListRow) item;
        vh.mObserver = new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                // A change to the row's adapter drops and rebuilds every item view, whereas
                // leanback's row is a HorizontalGridView that recycles views and updates only the
                // changed range.
                unbindItems(vh);
                bindItems(vh);
            }
        };
        ((ListRow) item).getAdapter().registerObserver(vh.mObserver);
        bindItems(vh);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ListRowViewHolder vh = (ListRowViewHolder) viewHolder;
        ((ListRow) vh.mRow).getAdapter().unregisterObserver(vh.mObserver);
        unbindItems(vh);
        vh.mRow = null;
    }

    private void bindItems(final ListRowViewHolder vh) {
        ObjectAdapter adapter = ((ListRow) vh.mRow).getAdapter();
        int spacing = (int) (8 * vh.view.getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.size(); i++) {
            final Object item = adapter.get(i);
            Presenter presenter = adapter.getPresenter(item);
            final Presenter.ViewHolder itemHolder = presenter.onCreateViewHolder(vh.mStrip);
            presenter.onBindViewHolder(itemHolder, item);
            itemHolder.view.setOnClickListener(v -> {
                if (vh.getOnItemViewClickedListener() != null)
                    vh.getOnItemViewClickedListener().onItemClicked(itemHolder, item, vh, vh.mRow);
            });
            itemHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
                // Focus only marks the view selected; leanback's default ListRowPresenter also
                // zooms the focused item, which this stub does not do.
                v.setSelected(hasFocus);
                if (hasFocus && vh.getOnItemViewSelectedListener() != null)
                    vh.getOnItemViewSelectedListener().onItemSelected(itemHolder, item, vh, vh.mRow);
            });
            vh.mStrip.addView(itemHolder.view);
            ((ViewGroup.MarginLayoutParams) itemHolder.view.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
            vh.mItemPresenters.add(presenter);
            vh.mItemHolders.add(itemHolder);
        }
    }

    private void unbindItems(ListRowViewHolder vh) {
        for (int i = 0; i < vh.mItemHolders.size(); i++) {
            vh.mItemPresenters.get(i).onUnbindViewHolder(vh.mItemHolders.get(i));
        }
        vh.mItemPresenters.clear();
        vh.mItemHolders.clear();
        vh.mStrip.removeAllViews();
    }
}
