// Stand-in for leanback-v17's ArrayObjectAdapter: an ObjectAdapter over a list.
package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayObjectAdapter extends ObjectAdapter {
    private final List<Object> mItems = new ArrayList<>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int index) {
        return mItems.get(index);
    }

    public void add(Object item) {
        mItems.add(item);
        // Every change here is reported as a whole-list change, where leanback reports the
        // inserted or removed range.
        notifyChanged();
    }

    public void addAll(int index, Collection items) {
        mItems.addAll(index, items);
        notifyChanged();
    }

    public void clear() {
        mItems.clear();
        notifyChanged();
    }
}
