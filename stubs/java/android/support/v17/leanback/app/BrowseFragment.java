// Stand-in for leanback-v17's BrowseFragment: a title bar (badge or title) above a vertical list of
// rows, each row its header followed by the views its row presenter makes; item clicks and
// selections go to the listeners set on it.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.PresenterSelector;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowHeaderPresenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends Fragment {
    private static final int HEADERS_ENABLED = 1;

    private static final class BoundRow {
        RowHeaderPresenter headerPresenter;
        RowHeaderPresenter.ViewHolder headerHolder;
        RowPresenter rowPresenter;
        RowPresenter.ViewHolder rowHolder;
    }

    private ObjectAdapter mAdapter;
    private PresenterSelector mHeaderPresenterSelector;
    private OnItemViewClickedListener mClickedListener;
    private OnItemViewSelectedListener mSelectedListener;
    private int mHeadersState = HEADERS_ENABLED;
    private CharSequence mTitle;
    private Drawable mBadgeDrawable;
    private int mBrandColor;
    private boolean mEntrancePending;

    private LinearLayout mTitleBar;
    private ImageView mBadgeView;
    private TextView mTitleView;
    private LinearLayout mRowsView;
    private final List<BoundRow> mBoundRows = new ArrayList<>();

    private final ObjectAdapter.DataObserver mAdapterObserver = new ObjectAdapter.DataObserver() {
        @Override
        public void onChanged() {
            updateRows();
        }
    };

    private final OnItemViewClickedListener mRowClickedListener = new OnItemViewClickedListener() {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (mClickedListener != null)
                mClickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
        }
    };

    private final OnItemViewSelectedListener mRowSelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            for (BoundRow bound : mBoundRows) {
                if (bound.headerHolder != null)
                    bound.headerPresenter.setSelectLevel(bound.headerHolder, bound.rowHolder == rowViewHolder ? 1f : 0f);
            }
            if (mSelectedListener != null)
                mSelectedListener.onItemSelected(itemViewHolder, item, rowViewHolder, row);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        mTitleBar = new LinearLayout(getActivity());
        mTitleBar.setGravity(Gravity.CENTER_VERTICAL);
        mTitleBar.setPadding(padding, padding / 2, padding, padding / 2);
        mBadgeView = new ImageView(getActivity());
        mBadgeView.setAdjustViewBounds(true);
        mBadgeView.setMaxHeight(padding * 4);
        mTitleBar.addView(mBadgeView);
        mTitleView = new TextView(getActivity());
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mTitleBar.addView(mTitleView);
        root.addView(mTitleBar);
        ScrollView scroll = new ScrollView(getActivity());
        mRowsView = new LinearLayout(getActivity());
        mRowsView.setOrientation(LinearLayout.VERTICAL);
        mRowsView.setPadding(padding, 0, padding, padding);
        mRowsView.setVisibility(mEntrancePending ? View.INVISIBLE : View.VISIBLE);
        scroll.addView(mRowsView);
        root.addView(scroll);
        updateTitle();
        updateRows();
        return root;
    }

    @Override
    public void onDestroyView() {
        unbindRows();
        mRowsView = null;
        mTitleBar = null;
        super.onDestroyView();
    }

    public void setAdapter(ObjectAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterObserver(mAdapterObserver);
        mAdapter = adapter;
        if (adapter != null)
            adapter.registerObserver(mAdapterObserver);
        updateRows();
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mClickedListener = listener;
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mSelectedListener = listener;
    }

    public void setHeaderPresenterSelector(PresenterSelector headerPresenterSelector) {
        mHeaderPresenterSelector = headerPresenterSelector;
        updateRows();
    }

    /** Headers are shown only in state HEADERS_ENABLED. */
    public void setHeadersState(int headersState) {
        mHeadersState = headersState;
        updateRows();
    }

    /** The headers always stay beside their rows here, so there is no headers transition to enable. */
    public void setHeadersTransitionOnBackEnabled(boolean enabled) {
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        updateTitle();
    }

    /** The badge, when set, is shown in place of the title. */
    public void setBadgeDrawable(Drawable drawable) {
        mBadgeDrawable = drawable;
        updateTitle();
    }

    public void setBrandColor(int color) {
        mBrandColor = color;
        updateTitle();
    }

    /** No search listener is ever set, so no search affordance is shown to colour. */
    public void setSearchAffordanceColor(int color) {
    }

    /** Hides the rows until startEntranceTransition. */
    public void prepareEntranceTransition() {
        mEntrancePending = true;
        if (mRowsView != null)
            mRowsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only makes the rows visible again, with no animation, unlike leanback's entrance transition.
     */
    public void startEntranceTransition() {
        mEntrancePending = false;
        if (mRowsView != null)
            mRowsView.setVisibility(View.VISIBLE);
    }

    private void updateTitle() {
        if (mTitleBar == null)
            return;
        // The brand colour fills the title bar here, whereas leanback uses it for the headers
        // panel background.
        mTitleBar.setBackgroundColor(mBrandColor);
        mBadgeView.setImageDrawable(mBadgeDrawable);
        mBadgeView.setVisibility(mBadgeDrawable != null ? View.VISIBLE : View.GONE);
        mTitleView.setText(mTitle);
        mTitleView.setVisibility(mBadgeDrawable == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Each header goes directly above its row in one vertical list, and every change to the
     * adapter rebuilds all row views; leanback instead shows headers in a side panel and rows in a
     * recycling vertical grid that updates only the changed ranges.
     */
    private void updateRows() {
        if (mRowsView == null)
            return;
        unbindRows();
        for (int i = 0; mAdapter != null && i < mAdapter.size(); i++) {
            Row row = (Row) mAdapter.get(i);
            BoundRow bound = new BoundRow();
            if (mHeadersState == HEADERS_ENABLED && mHeaderPresenterSelector != null) {
                bound.headerPresenter = (RowHeaderPresenter) mHeaderPresenterSelector.getPresenter(row);
                bound.headerHolder = bound.headerPresenter.onCreateViewHolder(mRowsView);
                bound.headerPresenter.onBindViewHolder(bound.headerHolder, row);
                mRowsView.addView(bound.headerHolder.view);
            }
            bound.rowPresenter = (RowPresenter) mAdapter.getPresenter(row);
            bound.rowHolder = (RowPresenter.ViewHolder) bound.rowPresenter.onCreateViewHolder(mRowsView);
            bound.rowHolder.setOnItemViewClickedListener(mRowClickedListener);
            bound.rowHolder.setOnItemViewSelectedListener(mRowSelectedListener);
            bound.rowPresenter.onBindViewHolder(bound.rowHolder, row);
            mRowsView.addView(bound.rowHolder.view);
            mBoundRows.add(bound);
        }
    }

    private void unbindRows() {
        for (BoundRow bound : mBoundRows) {
            if (bound.headerHolder != null)
                bound.headerPresenter.onUnbindViewHolder(bound.headerHolder);
            bound.rowPresenter.onUnbindViewHolder(bound.rowHolder);
        }
        mBoundRows.clear();
        if (mRowsView != null)
            mRowsView.removeAllViews();
    }
}
