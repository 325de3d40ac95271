package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's LinearLayoutManager over the stand-in RecyclerView. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the list so that the item at the position is at its top. */
    public void scrollToPosition(int position) {
        // Child index stands for adapter position, since the stub RecyclerView keeps a view for
        // every item; the library recycles its views.
        if (recyclerView != null && position >= 0 && position < recyclerView.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.getChildAt(position).getTop());
        }
    }

    /** The first item shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return -1;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom && child.getHeight() > 0) return i;
        }
        return -1;
    }
}
