// Stand-in for the support library's RecyclerView (not served by any registry we reach): a
// vertical scrolling list that creates one view holder per adapter row, binds it, and reuses the
// holders when the adapter's data changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebinds every row at once, while the real RecyclerView defers the work to its next
         * layout pass.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.fill();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The hint is ignored in this stub.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
            fill();
        }
    }

    /** Binds a holder to each adapter row, reusing the holders made before. */
    @SuppressWarnings("unchecked")
    void fill() {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // Makes a holder for every adapter row, not just the rows in view, and always
                // passes view type 0, since this stub never asks the adapter for a view type.
                ViewHolder created = adapter.onCreateViewHolder(rows, 0);
                holders.add(created);
                rows.addView(created.itemView);
            }
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
    }

    View getRow(int position) {
        return position >= 0 && position < rows.getChildCount() ? rows.getChildAt(position) : null;
    }

    int getRowCount() {
        return rows.getChildCount();
    }
}
