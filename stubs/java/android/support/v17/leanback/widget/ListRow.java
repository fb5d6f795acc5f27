// Stand-in for leanback-v17's ListRow: a row whose items come from an adapter.
package android.support.v17.leanback.widget;

public class ListRow extends Row {
    private final ObjectAdapter mAdapter;

    public ListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header);
        mAdapter = adapter;
    }

    public final ObjectAdapter getAdapter() {
        return mAdapter;
    }
}
