package unnamed;

/**
 * Callbacks arrive on the cache executor thread, not the UI thread.
 */
public interface CacheChangeListener {
    void onBatchDone();
    void onEntryUpdated(ChatCache3 cachedEntry3);
    void onEntryInserted(ChatCache3 cachedEntry3);
    void onEntryRemoved(ChatCache3 cachedEntry3);
}
