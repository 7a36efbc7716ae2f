/*
 * Marks a set of messages read in the store and reports the outcome to a TaskListener. Its before
 * and after lookups let the follow-up send state 3 and notify listeners.
 */
package unnamed;

import java.util.ArrayList;

import unnamed.ChatMessage.MessageKey;

public class CloudMessageReadTask extends MessageTask {
	
	private ConversationDatabase store;
	private ChatKey session;
	private ArrayList<MessageKey> messageRefs;
	private ArrayList<ChatMessage> messages;
	private ArrayList<ChatMessage> markedMessages;

	public ChatKey getSession() {
		return session;
	}
	
	public ArrayList<ChatMessage> getMessages() {
		return messages;
	}

	public ArrayList<ChatMessage> getMarkedMessages() {
		return markedMessages;
	}

	
	public CloudMessageReadTask(CloudMessageHandler messageManager, ChatKey session,
			ArrayList<MessageKey> messageRefs, ConversationDatabase store,
			TaskListener listener) {
		super(messageManager, listener);
		this.session = session;
		this.messageRefs = messageRefs;
		this.store = store;
	}

	@Override
	public void run() {
		// Fetched before markRead and exposed by getMessages. markedMessages is set only after
		// markRead returns true, so it stays null when the task reports failure.
		messages = store.findMessages(session, messageRefs);

		if (CloudMessageHandler.markRead(session, messageRefs, store)) {
			markedMessages = store.findMessages(session, messageRefs);
			if (listener != null) {
				listener.onTaskCompleted(this);
			}
			return;
		}
		if (listener != null) {
			listener.onTaskFailed(this);
		}

	}

}
