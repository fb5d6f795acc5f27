// Stand-in for leanback-v17's RowHeaderPresenter: presents a row's header and tracks how selected the row is.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class RowHeaderPresenter extends Presenter {
    public static class ViewHolder extends Presenter.ViewHolder {
        float mSelectLevel;

        public ViewHolder(View view) {
            super(view);
        }

        public final float getSelectLevel() {
            return mSelectLevel;
        }
    }

    /**
     * Abstract here; leanback's RowHeaderPresenter is concrete and builds its own header view.
     */
    @Override
    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public final void setSelectLevel(ViewHolder holder, float selectLevel) {
        holder.mSelectLevel = selectLevel;
        onSelectLevelChanged(holder);
    }

    protected void onSelectLevelChanged(ViewHolder holder) {
    }
}
