package unnamed;

/**
 * Receives send results, delivery results and acknowledgements per conversation.
 */
public interface MessageDeliveryListener {
    void onMessageSendResult(ChatKey conversation, Message3 message);
    void onMessageDelivered(ChatKey conversation, Message3 message, boolean result);
    void onMessageAcknowledged(ChatKey conversation, Message3 message, boolean originMessage);
}
