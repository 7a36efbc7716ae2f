/*
 * Callback contract that the cloud handler and its tasks use to report per-chat state maps and
 * messages marked read or deleted.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface CloudStateListener {
	void onStateMapUpdated(HashMap<ChatKey, ArrayList<BigInteger>> stateMap);

	void onMessagesRead(ChatKey session, List<ChatMessage> messages);

	void onMessagesDeleted(ChatKey session, List<ChatMessage> messages);
}
