/*
 * Callbacks reporting a chat message's send result, delivery outcome and acknowledgement within a
 * conversation.
 */
package unnamed;

public interface MessageDeliveryListener {
    void onMessageSendResult(ChatKey conversation, ChatMessage message);
    void onMessageDelivered(ChatKey conversation, ChatMessage message, boolean result);
    void onMessageAcknowledged(ChatKey conversation, ChatMessage message, boolean originMessage);
}
