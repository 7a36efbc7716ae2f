/*
 * Turns one incoming socket event into a chat message, stores it when it is new, and reports the
 * outcome to the task listener and the delivery listener. Events whose sender id equals the
 * session's own id are built as outgoing messages, and all others as friend messages. Content
 * types 2, 4 and 5 are cancelled without being stored, and type 8 is reported without being
 * stored.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.util.Date;

public class SendMessageTask extends SocketMessageTask {
	
	private ExtendedMessage cloudEvent;
	private CloudMessageHandler store;
	
	public SendMessageTask(Context context, ConnectionProfile session, ExtendedMessage cloudEvent, CloudMessageHandler store, TeamworkService service, ConversationDatabase sender, MessageTaskListener listener, MessageDeliveryListener stateListener) {
		super(context, session, service, sender, listener, stateListener);
		this.cloudEvent = cloudEvent;
		this.store = store; 
	}
	@Override
	public void run() {

		if (cloudEvent.getId() == session.getTbId()) {
			this.message = buildMessage(cloudEvent);
		} else {
			this.message = buildStateMessage(cloudEvent);			
		}
		if ((this.message.getContentType() == 2) || (this.message.getContentType() == 5) || (this.message.getContentType() == 4)) {
			if (listener != null) listener.onTaskCancelled(this);
		} else {
			// Status 54 keeps the event's creation time and is also passed as the silent flag
			// below; other statuses are stamped with the current time.
			if (cloudEvent.getStatus() == 54) this.message.setTimestamp(cloudEvent.getCreatedAt());
			else this.message.setTimestamp(new Date());
			this.message.setStatus(1);
			ChatKey conversation = new ChatKey(this.message.getLocalId(), this.message.isPinned());			
			if (this.message.getContentType() == 8) {
				if (listener != null) listener.onTaskDone(this);
				if (stateListener != null) stateListener.onMessageAcknowledged(conversation, this.message, (cloudEvent.getStatus() == 54));
			} else {
				// The lookup key is the conversation built from the message's local id and pinned
				// flag, plus its message id.
				if (sender.findMessage(conversation.getId(), conversation.isGroup(), this.message.getMessageId()) == null) {					
					if (sender.insertMessage(conversation, this.message)) {						
						if (listener != null) listener.onTaskDone(this);
						if (stateListener != null) stateListener.onMessageAcknowledged(conversation, this.message, (cloudEvent.getStatus() == 54));
					} else {
						if (listener != null) listener.onTaskCancelled(this);
					}
				} else {
					// A message already in the database counts as done but does not reach the
					// delivery listener again.
					if (listener != null) listener.onTaskDone(this);
				}
			}
		}
	}
}
