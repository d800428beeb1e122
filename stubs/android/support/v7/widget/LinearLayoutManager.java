// Stand-in for the support library's LinearLayoutManager (not served by any registry we reach):
// scrolls a RecyclerView to a row and tells the first row that is wholly in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView == null) {
            return;
        }
        // Posted, so that it runs once the rows are laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View row = recyclerView.getRow(position);
                if (row != null) {
                    recyclerView.scrollTo(0, row.getTop());
                }
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getRowCount(); i++) {
            View row = recyclerView.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return -1;
    }
}
