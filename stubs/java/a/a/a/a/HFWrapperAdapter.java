// Stand-in for the RecyclerView wrapper-adapter library's HFWrapperAdapter (packed name a.a.a.a):
// the wrapper that can put header and footer rows around an adapter; the app adds none, so it shows
// the wrapped rows as they are.
package a.a.a.a;

import android.support.v7.widget.RecyclerView;

public class HFWrapperAdapter extends WrapperAdapter {
    public HFWrapperAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super(adapter);
    }
}
