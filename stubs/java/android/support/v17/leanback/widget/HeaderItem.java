// Stand-in for leanback-v17's HeaderItem: the name shown in a row's header.
package android.support.v17.leanback.widget;

public class HeaderItem {
    private final String mName;

    public HeaderItem(String name) {
        mName = name;
    }

    public final String getName() {
        return mName;
    }
}
