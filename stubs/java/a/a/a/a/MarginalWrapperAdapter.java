// Stand-in for the RecyclerView wrapper-adapter library's MarginalWrapperAdapter (packed name
// a.a.a.a): wraps an adapter and gives its rows a small margin, every row or only the first one.
package a.a.a.a;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MarginalWrapperAdapter extends WrapperAdapter {
    public boolean firstOnly = true;

    public MarginalWrapperAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super(adapter);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final int margin = (int) (4 * recyclerView.getResources().getDisplayMetrics().density);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (!firstOnly || parent.getChildAdapterPosition(view) == 0)
                    outRect.set(margin, margin, margin, margin);
            }
        });
    }
}
