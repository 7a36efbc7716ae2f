/*
 * Callbacks that receive loaded message ids, loaded messages and synced messages.
 */
package unnamed;

import java.math.BigInteger;
import java.util.List;

public interface MessageLoadListener {
    void onIdsLoaded(List<BigInteger> ids);
    void onMessagesLoaded(List<ChatMessage> messages);
    void onMessagesSynced(List<ChatMessage> messages);
}
