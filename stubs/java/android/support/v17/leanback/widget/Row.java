// Stand-in for leanback-v17's Row: one row of the browse screen, with its header.
package android.support.v17.leanback.widget;

public class Row {
    private final HeaderItem mHeaderItem;

    public Row(HeaderItem headerItem) {
        mHeaderItem = headerItem;
    }

    public final HeaderItem getHeaderItem() {
        return mHeaderItem;
    }
}
