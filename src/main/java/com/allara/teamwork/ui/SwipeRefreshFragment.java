/*
 * List fragment that wraps its list view in a swipe-to-refresh layout and passes the layout's
 * refresh listener, refreshing state and colours straight through. The inner layout overrides
 * canChildScrollUp to ask the fragment's list directly, so a pull starts a refresh only when the
 * list is at its top or hidden.
 */
package com.allara.teamwork.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.ViewCompat;

public class SwipeRefreshFragment extends ListFragment {

    /**
     * Assigned in onCreateView. The pass-through methods below dereference it, so they must be
     * called after the view is created.
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View listView = super.onCreateView(inflater, container, savedInstanceState);

        // Uses the container's context, so the fragment has to be added into a container view.
        refreshLayout = new ScrollableRefreshLayout(container.getContext());
        // Wrap the list's view inside the refresh layout
        refreshLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return refreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setOnRefreshListener(listener);
    }

    public boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        refreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    /**
     * A direction of -1 asks about scrolling up. For example, on the older path, first visible
     * position 0 with the top child at 0 and top padding 8 gives true, because the child sits
     * above the padding.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= 14) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view's top
            // value
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0
                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }

    // Refresh layout that asks the fragment's list whether it can still scroll up
    private class ScrollableRefreshLayout extends SwipeRefreshLayout {

        public ScrollableRefreshLayout(Context context) {
            super(context);
        }

        /**
         * When the list isn't visible, such as while an empty view shows, false lets the refresh
         * gesture start at once.
         */
        @Override
        public boolean canChildScrollUp() {
            ListView listView = SwipeRefreshFragment.this.getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }
}
