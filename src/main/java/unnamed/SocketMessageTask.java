/*
 * Base for runnable tasks that process socket events: it holds the shared collaborators and the
 * message a subclass builds, and offers two builders that turn an event into a chat message. Both
 * builders set sender and receiver from the event, choose the message key, pick a typed payload by
 * reading the body's type, and attach a Schedule when the body holds a "timertask" object. They
 * differ only in the conversation id: buildMessage always uses the event's session id, while
 * buildStateMessage uses it for group events and the sender id otherwise.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;

import org.json.JSONObject;

public abstract class SocketMessageTask implements java.lang.Runnable {

	protected Context context;
	protected ConnectionProfile session;
	protected TeamworkService service;
	protected ConversationDatabase sender;	
	protected MessageTaskListener listener;
	protected MessageDeliveryListener stateListener;
	/**
	 * Null until a subclass's run assigns it, so getMessage returns null before then.
	 */
	protected ChatMessage message;

	public ChatMessage getMessage() { return this.message; }
	public ConnectionProfile getSession() { return this.session; }

	public SocketMessageTask(Context context, ConnectionProfile session, TeamworkService service, ConversationDatabase sender, MessageTaskListener listener, MessageDeliveryListener stateListener) {
		this.context = context;
		this.session = session;
		this.service = service;
		this.sender = sender;
		this.listener = listener;
		this.stateListener = stateListener;
	}
	protected OutgoingMessage buildMessage(ExtendedMessage event) {

		OutgoingMessage message = new OutgoingMessage();
		message.setSenderId(event.getId());
		message.setReceiverId(event.getSessionId());
		
		message.setLocalId(event.getSessionId());
		// Kind 1 sets pinned, the flag that ChatKey is built from as its group flag elsewhere; any
		// other kind clears it.
		if (event.getKind() == 1) {
			message.setPinned(true);			
		}else {
			message.setPinned(false);
		}
												 
		// A positive serial number becomes the key, and a null, zero or negative one falls back to
		// the page count; for example, serial 0 with page count 3 gives fromSequence(3).
		if ((event.getSerialNumber() != null) && (event.getSerialNumber().compareTo(BigInteger.ZERO) > 0)) {
			message.setMessageKey(ChatMessage.MessageKey.fromId(event.getSerialNumber()));
		}  else {
			message.setMessageKey(ChatMessage.MessageKey.fromSequence(event.getPageCount()));
		}
		// The body is parsed once generically only to read its type, then again by the matching
		// subclass. Types with no case, such as 9 or 10, keep this generic payload.
		PushMetaData factory = new PushMetaData(event.getBody());
		PushMetaData payload = factory;
		switch(factory.getType()) {
			case 1:
				payload = new TextMessage(event.getBody());
				break;
			case 2:
				payload = new AudioPayload(event.getBody());
				break;
			case 3:
				payload = new PushFileMetaData(event.getBody());
				break;
			case 4:
			case 5:
				payload = new PushMetaData(event.getBody());
				break;
			case 6:
				payload = new LocationMessage(event.getBody());
				break;
			case 7:
				payload = new ArticleMessage(event.getBody());
				break;
			case 8:
				payload = new StatusMessage(event.getBody());
				break;
			case 11:
				payload = new FilePayload(event.getBody());
				break;
			case 12:
				payload = new SystemMessage(event.getBody());
				break;
		}
		message.setContent(payload);
		JSONObject document = null;
		// A third parse reads the raw body as UTF-8 JSON; if it fails, the exception is logged and
		// the message gets no timer.
		try {document = new JSONObject(new String(event.getBody(), "UTF-8"));} catch (Exception e) { e.printStackTrace(); }
		if (document != null) {
			JSONObject schedule = document.optJSONObject("timertask");
			// Example: a body with "timertask":{"date":{"value":5}} yields a Schedule with a date
			// trigger and no period.
			if (schedule != null) message.setTimer(new Schedule(schedule));
		}
		return message;
	}
	protected FriendMessage buildStateMessage(ExtendedMessage event) {

		FriendMessage message = new FriendMessage();
		message.setSenderId(event.getId());
		message.setReceiverId(event.getSessionId());
		if (event.getKind() == 1) {
			// Group events use the session id as the conversation, and direct events use the
			// sender's id.
			message.setLocalId(event.getSessionId());
			message.setPinned(true);			
		}else {
			message.setLocalId(event.getId());
			message.setPinned(false);
		}

		// Same key rule as in buildMessage: a positive serial number, otherwise the page count.
		if ((event.getSerialNumber() != null) && (event.getSerialNumber().compareTo(BigInteger.ZERO) > 0)) {
			message.setMessageKey(ChatMessage.MessageKey.fromId(event.getSerialNumber()));
		}  else {
			message.setMessageKey(ChatMessage.MessageKey.fromSequence(event.getPageCount()));
		}
		PushMetaData factory = new PushMetaData(event.getBody());
		PushMetaData payload = factory;
		switch(factory.getType()) {
			case 1:
				payload = new TextMessage(event.getBody());
				break;
			case 2:
				payload = new AudioPayload(event.getBody());
				break;
			case 3:
				payload = new PushFileMetaData(event.getBody());
				break;
			case 4:
			case 5:
				payload = new PushMetaData(event.getBody());
				break;
			case 6:
				payload = new LocationMessage(event.getBody());
				break;
			case 7:
				payload = new ArticleMessage(event.getBody());
				break;
			case 8:
				payload = new StatusMessage(event.getBody());
				break;
			case 11:
				payload = new FilePayload(event.getBody());
				break;
			case 12:
				payload = new SystemMessage(event.getBody());
				break;
		}
		message.setContent(payload);
		JSONObject document = null;
		// As in buildMessage, a body that is not valid JSON leaves the message without a timer.
		try {document = new JSONObject(new String(event.getBody(), "UTF-8"));} catch (Exception e) { e.printStackTrace(); }
		if (document != null) {
			JSONObject schedule = document.optJSONObject("timertask");
			if (schedule != null) message.setTimer(new Schedule(schedule));
		}
		return message;
	}
}
