/*
 * Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView to a
 * row and tells which row is the first one wholly in view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    @Override
    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            // Rows have no place until layout, so the scroll waits for it.
            recyclerView.post(() -> {
                View row = recyclerView.getRow(position);
                if (row != null) {
                    recyclerView.scrollTo(0, row.getTop());
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null && recyclerView.getHeight() > 0) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getRowCount(); i++) {
                View row = recyclerView.getRow(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return -1;
    }
}
