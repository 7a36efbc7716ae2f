package unnamed;

import java.math.BigInteger;
import java.util.List;

/**
 * Callbacks for the stages of loading messages.
 */
public interface MessageLoadListener {
    void onIdsLoaded(List<BigInteger> ids);
    void onMessagesLoaded(List<Message3> messages);
    void onMessagesSynced(List<Message3> messages);
}
