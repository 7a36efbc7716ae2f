/*
 * Callbacks as an outgoing item is queued, started and completed.
 */
package unnamed;

public interface PendingItemListener {
    void onItemQueued(OutgoingMessage item);
    void onItemStarted(OutgoingMessage item);
    void onItemCompleted(OutgoingMessage item);
}
