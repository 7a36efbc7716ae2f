/*
 * Receives conversation cache changes, one entry at a time or as a finished batch.
 */
package unnamed;

public interface CacheChangeListener {
    void onBatchDone();
    void onEntryUpdated(Conversation cachedEntry3);
    void onEntryInserted(Conversation cachedEntry3);
    void onEntryRemoved(Conversation cachedEntry3);
}
