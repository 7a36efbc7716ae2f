/*
 * Applies an incoming state-change message to the local store. run decodes the message's extra
 * bytes as JSON and groups message ids by requested state. Each group is applied with the
 * CloudMessageHandler static helpers, and listener2 is notified. Only a fully processed message
 * reaches onTaskCompleted, which makes the handler send the ack.
 */
package unnamed;

import android.os.Process;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChatMessage.MessageKey;

public class CloudStateChangeTask extends MessageTask {

	protected ConnectionProfile account;
	protected ExtendedMessage stateChange;
	protected ConversationDatabase store;
	protected CloudStateListener listener2;

	public ConnectionProfile getAccount() {
		return account;
	}

	public ExtendedMessage getStateChange() {
		return stateChange;
	}

	public CloudStateChangeTask(CloudMessageHandler messageManager,
			ConnectionProfile account, ExtendedMessage stateChange,
			ConversationDatabase store,
			TaskListener listener, CloudStateListener listener2) {
		super(messageManager, listener);
		this.account = account;
		this.stateChange = stateChange;
		this.store = store;
		this.listener2 = listener2;
	}

	@Override
	public void run() {
		// Lowers the calling thread's priority; the handler's executor reuses one thread, so the
		// setting stays in force for later work on it.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		int fromTbId = stateChange.getId();
		int toChatId = stateChange.getSessionId();
		// Kind 1 marks a group chat, matching the kind that buildStateChange writes for groups.
		ChatKey session = new ChatKey(toChatId,
				stateChange.getKind() == 1);

		// A chat id equal to the account's own id is rejected with no callback, so no ack is sent.
		if (session.getId() == account.getTbId()) {
			DebugLog.logError("CloudMessageHandler",
					"Cloud State Change process fail with ChatSession == self");
			return;
		}

        // Only statuses 57 and 58 are processed, the two values buildStateChange writes. Any other
        // status returns without a callback.
        if (stateChange.getStatus() == 57
                || stateChange.getStatus() == 58) {

			JSONObject extra = null;
			try {
				// Extra must be UTF-8 JSON; a decoding or parse error leaves extra null and ends
				// the task without a callback.
				extra = new JSONObject(new String(stateChange.getExtra(),
						"UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (extra == null) {
				return;
			}

			JSONArray ids = extra.optJSONArray("ids");
			if (ids == null || ids.length() == 0) {
				return;
			}

			// Groups ids by target state; for example, entries {id 12, n 3}, {id 15, n 3} and {id
			// 20, n 5} give {3: [12, 15], 5: [20]}.
			HashMap<Integer, ArrayList<BigInteger>> stateMap = new HashMap<Integer, ArrayList<BigInteger>>();
			int count = ids.length();

			for (int i = 0; i < count; i++) {
				JSONObject messageRef = ids.optJSONObject(i);
				String id = messageRef.optString("id");

				BigInteger messageId = null;
				if (!TextUtils.isEmpty(id)) {
					// An id that is not numeric throws NumberFormatException out of run.
					messageId = new BigInteger(id);
				}

				// Missing, empty and zero ids are skipped.
				if (messageId == null || messageId.equals(BigInteger.ZERO)) {
					continue;
				}

				// A missing n yields 0, which matches no case below, so that id is ignored.
				int status = messageRef.optInt("n");

				if (stateMap.containsKey(status)) {
					stateMap.get(status).add(messageId);
				} else {
					ArrayList<BigInteger> tbIds = new ArrayList<BigInteger>();
					tbIds.add(messageId);
					stateMap.put(status, tbIds);
				}
			}

			for (Map.Entry<Integer, ArrayList<BigInteger>> entry : stateMap
					.entrySet()) {

				int newStatus = entry.getKey();

				switch (newStatus) {

				case 3:

					ArrayList<MessageKey> messageRefs = toMessageKeys(stateMap
							.get(newStatus));

					if (CloudMessageHandler.markRead(session, messageRefs, store)) {
						ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
						messages = store.findMessages(session, messageRefs);
						listener2.onMessagesRead(session, messages);
						DebugLog.logInfo("CloudMessageHandler", "CloudMessageStateChange Process: READ");
					}
					break;
				case 2:

					messageRefs = toMessageKeys(stateMap.get(newStatus));
					if (CloudMessageHandler.markReceived(session, messageRefs, store)) {
						ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
						messages = store.findMessages(session, messageRefs);
						listener2.onMessagesRead(session, messages);
						DebugLog.logInfo("CloudMessageHandler", "CloudMessageStateChange Process: Received");
					}
					break;


				case 4:

					// Recall and delete apply only when the sender id equals this account's id;
					// from any other sender they are ignored.
					if (fromTbId == account.getTbId()) {
						messageRefs = toMessageKeys(stateMap.get(newStatus));
						if (CloudMessageHandler.recallMessages(messageManager
								.getContext(), account, session, messageRefs,
								store)) {
							ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
							messages = store.findMessages(session, messageRefs);
							listener2.onMessagesRead(session, messages);
							DebugLog.logInfo("CloudMessageHandler", "CloudMessageStateChange Process: Recalled");
						}
					}
					break;

				case 5:

					if (fromTbId == account.getTbId()) {
						messageRefs = toMessageKeys(stateMap.get(newStatus));
						// Fetched before deleting, because the rows are gone afterwards; these are
						// the messages passed to onMessagesDeleted.
						ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
						messages = store.findMessages(session, messageRefs);
						if (CloudMessageHandler.deleteMessages(messageManager
								.getContext(), account, session, messageRefs,
								store)) {
							listener2.onMessagesDeleted(session, messages);
							DebugLog.logInfo("CloudMessageHandler", "CloudMessageStateChange Process: Deleted");
						}
					}
					break;
				}

			}

			// Completion is reported after every group, even when some helper calls returned
			// false.
			DebugLog.logInfo("CloudMessageHandler", "CloudMessageStateChange Success");
			listener.onTaskCompleted(this);
			return;
		}
	}

	/**
	 * Converts each id to a MessageKey with MessageKey.fromId, keeping the list order.
	 */
	private ArrayList<MessageKey> toMessageKeys(ArrayList<BigInteger> messageIds) {
		ArrayList<MessageKey> messageRefs = new ArrayList<MessageKey>();

		for (BigInteger messageId : messageIds) {
			messageRefs.add(MessageKey.fromId(messageId));
		}

		return messageRefs;
	}

}
