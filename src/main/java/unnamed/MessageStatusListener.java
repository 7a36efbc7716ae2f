/*
 * Callbacks for a socket message being added, sent or failing.
 */
package unnamed;

public interface MessageStatusListener {
    void onMessageAdded(SocketMessage message);
    void onMessageSent(SocketMessage message, boolean originMessage);
    void onMessageFailed(SocketMessage message, boolean originMessage);
}
