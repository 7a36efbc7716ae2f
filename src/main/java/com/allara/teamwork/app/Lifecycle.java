/*
 * Callback interface for sync, refresh and connect events.
 */
package com.allara.teamwork.app;

public interface Lifecycle {
    void onSync();
    void onRefresh();
    void onConnect();
}
