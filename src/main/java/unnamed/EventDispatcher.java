/*
 * Implements the download listener interface itself and repeats each download event to every
 * listener registered with it. Each event method calls a private loop over a copy-on-write list.
 * The loop runs on the caller's thread and walks a snapshot, so listeners may add or remove
 * themselves during a callback without affecting the event being delivered.
 */
package unnamed;

import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 文件下载事件分发器
 */
public class EventDispatcher implements FileDownloadManager.DownloadListener2 {
    private TeamworkApplication application;
    private CopyOnWriteArrayList<FileDownloadManager.DownloadListener2> listeners;

    public EventDispatcher(TeamworkApplication application) {
        this.application = application;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(FileDownloadManager.DownloadListener2 listener) {
        // Null and duplicates by equals are ignored, so a listener added twice still hears each
        // event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FileDownloadManager.DownloadListener2 listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStarted(FileDownloadTask task) {
        dispatchStarted(task);
    }

    @Override
    public void onProgress(FileDownloadTask task) {
        dispatchProgress(task);
    }

    @Override
    public void onPaused(FileDownloadTask task) {
        dispatchPaused(task);
    }

    @Override
    public void onCancelled(FileDownloadTask task) {
        dispatchCancelled(task);
    }

    @Override
    public void onCompleted(FileDownloadTask task) {
        dispatchCompleted(task);
    }

    @Override
    public void onFailed(FileDownloadTask task) {
        dispatchFailed(task);
    }

    @Override
    public void onRecycled(FileDownloadTask task) {
        dispatchRecycled(task);
    }

    /**
     * Listeners are called in registration order; an exception thrown by one stops the loop, and
     * the ones after it are not called for that event.
     */
    private void dispatchStarted(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners) {
            listener.onStarted(task);
        }
    }

    private void dispatchProgress(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners) {
            listener.onProgress(task);
        }
    }

    private void dispatchPaused(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners) {
            listener.onPaused(task);
        }
    }

    private void dispatchCancelled(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners) {
            listener.onCancelled(task);
        }
    }

    private void dispatchCompleted(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners) {
            listener.onCompleted(task);
        }
    }

    private void dispatchFailed(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners) {
            listener.onFailed(task);
        }
    }

    private void dispatchRecycled(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners) {
            listener.onRecycled(task);
        }
    }
}
