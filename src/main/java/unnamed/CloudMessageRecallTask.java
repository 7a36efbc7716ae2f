/*
 * Recalls one message for the "delete" action: it finds the message, clears its local files and
 * status through CloudMessageHandler.recallMessages, then informs both listeners.
 */
package unnamed;

import java.util.ArrayList;

import unnamed.ChatMessage.MessageKey;

public class CloudMessageRecallTask extends MessageTask {

	private ConnectionProfile account;
	private ConversationDatabase store;
	private CloudStateListener listener2;
	private ArrayList<ChatMessage> messages;
	private ChatKey session;
	private MessageKey messageRef;
	private String action;

	public ChatKey getSession() {
		return session;
	}

	public ArrayList<ChatMessage> getMessages() {
		return messages;
	}

	public String getAction() {
		return action;
	}

	public CloudMessageRecallTask(ConnectionProfile account, ChatKey session,
			MessageKey messageRef, String action,
			ConversationDatabase store,
			CloudMessageHandler messageHandler,
			TaskListener listener, CloudStateListener listener2) {
		super(messageHandler, listener);
		this.account = account;
		this.session = session;
		this.messageRef = messageRef;
		this.action = action;
		this.store = store;
		this.listener2 = listener2;
	}

	@Override
	public void run() {
		// Any other action returns without calling onTaskCompleted or onTaskFailed.
		if (action.equals("delete")) {
			ArrayList<MessageKey> messageRefs = new ArrayList<MessageKey>();
			messageRefs.add(messageRef);

			// Looked up before the recall, so listener2 and getMessages receive the messages as
			// found; the completion follow-up then sends them with state 4.
			messages = store.findMessages(session, messageRefs);
			if (CloudMessageHandler.recallMessages(messageManager.getContext(),
					account, session, messageRefs, store)) {

				// Recalls are reported through onMessagesRead, since CloudStateListener has no
				// separate recall callback.
				listener2.onMessagesRead(session, messages);
				DebugLog.logInfo("CloudMessageRecallTask", "Recall Task: Recalled/Action=Delete");
				
				listener.onTaskCompleted(this);

			} else {
				listener.onTaskFailed(this);
			}

		}

	}

}
