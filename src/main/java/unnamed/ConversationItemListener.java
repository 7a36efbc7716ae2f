/*
 * Add, update and remove callbacks for outgoing messages in a conversation.
 */
package unnamed;

public interface ConversationItemListener {
    void onItemAdded(ChatKey key, OutgoingMessage message);
    void onItemUpdated(ChatKey key, OutgoingMessage message);
    void onItemRemoved(ChatKey key, OutgoingMessage message);
}
