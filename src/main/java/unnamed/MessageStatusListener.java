package unnamed;

/**
 * Receives added, sent and failed notices for messages.
 */
public interface MessageStatusListener {
    void onMessageAdded(Message2 message);
    void onMessageSent(Message2 message, boolean originMessage);
    void onMessageFailed(Message2 message, boolean originMessage);
}
