/*
 * Keeps a list of AppStateListener objects and calls each one when the app moves to the
 * foreground, moves to the background or reports an update. The copy-on-write list lets a listener
 * register or unregister from inside a callback without disturbing the loop in progress, which
 * iterates over a snapshot.
 */
package unnamed;

import com.allara.teamwork.app.AppStateListener;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用监听器注册表
 */
public class AppListenerRegistry {
    private TeamworkApplication application;
    private CopyOnWriteArrayList<AppStateListener> listeners;

    public AppListenerRegistry(TeamworkApplication application) {
        this.application = application;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(AppStateListener listener) {
        // Null and duplicates by equals are skipped.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    public void notifyForeground() {
        for (AppStateListener listener : listeners) {
            listener.onForeground();
        }
    }

    public void notifyBackground() {
        for (AppStateListener listener : listeners) {
            listener.onBackground();
        }
    }

    public void notifyUpdate() {
        for (AppStateListener listener : listeners) {
            listener.onUpdate();
        }
    }
}
