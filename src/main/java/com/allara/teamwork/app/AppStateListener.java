package com.allara.teamwork.app;

/**
 * Receives app-wide state events from AppListenerRegistry: the app came to the foreground with
 * its service connected, went to the background, or its session changed and screens must update.
 */
public interface AppStateListener {
    void onForeground();

    void onBackground();

    void onUpdate();
}
