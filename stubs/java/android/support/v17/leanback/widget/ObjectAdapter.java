// Stand-in for leanback-v17's ObjectAdapter: items shown by one presenter, with change observers.
package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectAdapter {
    public abstract static class DataObserver {
        /**
         * Abstract here, so every observer must implement it; leanback's DataObserver gives
         * onChanged an empty body.
         */
        public abstract void onChanged();
    }

    private final Presenter mPresenter;
    private final List<DataObserver> mObservers = new ArrayList<>();

    public ObjectAdapter(Presenter presenter) {
        mPresenter = presenter;
    }

    public final Presenter getPresenter(Object item) {
        return mPresenter;
    }

    public abstract int size();

    public abstract Object get(int position);

    public final void registerObserver(DataObserver observer) {
        mObservers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        mObservers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver observer : new ArrayList<>(mObservers)) {
            observer.onChanged();
        }
    }
}
