/*
 * Callback that receives the key of a conversation reported as changed.
 */
package unnamed;

public interface ConversationChangeListener {

    void onConversationChanged(ChatKey conversation);

}
