package unnamed;

/**
 * Receives send results, delivery results and acknowledgements per conversation.
 */
public interface MessageDeliveryListener {
    void onMessageSendResult(ChatKey conversation, Message2 message);
    void onMessageDelivered(ChatKey conversation, Message2 message, boolean result);
    void onMessageAcknowledged(ChatKey conversation, Message2 message, boolean originMessage);
}
