/*
 * Search row carrying one flag that the adapter reads to show either loading or load-more.
 */
package com.allara.teamwork.ui.recent.search;

public class LoadingItem extends SearchItem {

    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
