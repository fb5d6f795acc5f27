// Stand-in for leanback-v17's RowPresenter: presents a Row and passes its items' clicks and selections on.
package android.support.v17.leanback.widget;

import android.view.View;

/**
 * Creation and binding stay abstract; leanback makes them final and has subclasses override
 * createRowViewHolder instead.
 */
public abstract class RowPresenter extends Presenter {
    public static class ViewHolder extends Presenter.ViewHolder {
        Row mRow;
        private OnItemViewClickedListener mClickedListener;
        private OnItemViewSelectedListener mSelectedListener;

        public ViewHolder(View view) {
            super(view);
        }

        public final void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
            mClickedListener = listener;
        }

        public final OnItemViewClickedListener getOnItemViewClickedListener() {
            return mClickedListener;
        }

        public final void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
            mSelectedListener = listener;
        }

        public final OnItemViewSelectedListener getOnItemViewSelectedListener() {
            return mSelectedListener;
        }
    }
}
