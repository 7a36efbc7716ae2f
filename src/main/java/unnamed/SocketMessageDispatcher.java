/*
 * Routes socket events by status to message tasks, runs them one at a time on a single-thread
 * executor, and reacts to their results. It passes itself to each task as both task listener and
 * delivery listener, so outcomes come back here. Delivery events update the MessageStateManager it
 * owns and are then re-broadcast to registered listeners, and finished tasks send a state-change
 * notification. Multi-part events are grouped by serial number into one VoiceMessageReceiver,
 * which is held in pendingTasks until it finishes, is cancelled or fails.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketMessageDispatcher implements MessageTaskListener, MessageDeliveryListener {
	
	private Context context;
	private ConnectionProfile session;
	private TeamworkService service;
	private CloudMessageHandler store;
	private ConversationDatabase sender;
	private MessageStateManager stateManager;
	private ExecutorService executor;
	/**
	 * Keyed by the event serial number. Entries are added and failed under a lock on this map in
	 * dispatchMessage, and removed when the receiver reports done or cancelled.
	 */
	private ConcurrentHashMap<BigInteger, VoiceMessageReceiver> pendingTasks;
	private CopyOnWriteArrayList<MessageDeliveryListener> listeners;		
	
	@Override
	public void onTaskDone(SocketMessageTask task) {

		if (task instanceof SendMessageTask) {
			// Sent messages of content type 8 are not answered with a state update.
			if (task.getMessage().getContentType() != 8) sendStateUpdate(task.getSession().getTbId(), task.getMessage());
		} else if (task instanceof VoiceMessageReceiver) {
			if ((task.getMessage() != null) && (task.getMessage().getMessageId() != null)) {
				if (pendingTasks.containsKey(task.getMessage().getMessageId())) pendingTasks.remove(task.getMessage().getMessageId());
				// The receiver leaves pendingTasks first, so a later part with the same serial
				// number starts a new receiver. The state update goes out only when
				// getCurrentMessage returns null.
				if (((VoiceMessageReceiver)task).getCurrentMessage() == null) sendStateUpdate(task.getSession().getTbId(), task.getMessage());
			}
		} else if (task instanceof SingleMessageReceiver) {
			sendStateUpdate(task.getSession().getTbId(), task.getMessage());
		}
	}
	@Override
	public void onTaskCancelled(SocketMessageTask task) {
		
		if (task instanceof SendMessageTask) {
			
		} else if (task instanceof VoiceMessageReceiver) {
			if ((task.getMessage() != null) && (task.getMessage().getMessageId() != null)) {
				if (pendingTasks.containsKey(task.getMessage().getMessageId())) pendingTasks.remove(task.getMessage().getMessageId());
			}
		}
	}
	@Override
	public void onMessageDelivered(ChatKey conversation, ChatMessage message, boolean silent) {

		if (stateManager != null) stateManager.onMessagePending(conversation, message);
		notifySent(conversation, message, silent);
	}
	@Override
	public void onMessageAcknowledged(ChatKey conversation, ChatMessage message, boolean silent) {
		
		// Tests the content's own type, not the message's content type. Type 8 updates only the
		// state manager and is not forwarded to listeners.
		if (message.getContent().getType() == 8) {
			if (stateManager != null) stateManager.onMessageCompleted(conversation, message);
		} else {
			if (stateManager != null) stateManager.onMessageDone(conversation, message);
			notifyReceived(conversation, message, silent);
		}
	}
	@Override
	public void onMessageSendResult(ChatKey conversation, ChatMessage message) {
		
		if (stateManager != null) stateManager.onMessageFailed(conversation, message);
		notifyUpdated(conversation, message);
	}
	@SuppressWarnings("unchecked")
	private void sendStateUpdate(int originId, ChatMessage message) {

		// A raw map holding one entry: the message mapped to the pair (1, 2), which is passed to
		// buildStateChange.
		HashMap deliveryStates = new HashMap();
		deliveryStates.put(message, Pair.create(1, 2));
		boolean isGroup = message.isPinned();
		int localId = LocalMessageCounter.nextLocalId(context);
		int targetId = message.getLocalId();

		// A missing connection is treated like a reconnecting one, as the send check below expects.
		ExtendedMessage notification = CloudStateChangeUtil.buildStateChange(isGroup, localId, originId, targetId, service != null && service.getConnection() != null && !service.getConnection().isReconnecting(), deliveryStates);
		// Sending needs a connected connection, but the notification is stored with
		// insertPendingMessage whether or not it was sent.
		if (service != null && service.getConnection() != null && service.getConnection().isConnected()) {
			service.getConnection().sendMessage(notification);
			DebugLog.logInfo("CloudMessageHandler", "Cloud Message State Change send: " + notification.getId() + "/" + notification.getSessionId() + "/" + (notification.getSerialNumber() != null ? notification.getSerialNumber().toString() : 0) + "/" + notification.getPageCount());
		}
		sender.insertPendingMessage(notification);
	}
	/**
	 * The synchronized check-then-add keeps duplicates out, and the notify loops iterate a
	 * copy-on-write snapshot without locking.
	 */
	public synchronized void addListener(MessageDeliveryListener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
	public synchronized void removeListener(MessageDeliveryListener listener) { listeners.remove(listener); }
	public void notifySent(ChatKey conversation, ChatMessage message, boolean silent) {
		for (MessageDeliveryListener listener : listeners) listener.onMessageDelivered(conversation, message, silent);
	}
	public void notifyReceived(ChatKey conversation, ChatMessage message, boolean silent) {
		for (MessageDeliveryListener listener : listeners) listener.onMessageAcknowledged(conversation, message, silent);
	}
	public void notifyUpdated(ChatKey conversation, ChatMessage message) {
		for (MessageDeliveryListener listener : listeners) listener.onMessageSendResult(conversation, message);
	}
	public SocketMessageDispatcher(Context context, ConnectionProfile session, TeamworkService service, CloudMessageHandler store, ConversationDatabase sender) {
		this.context = context;
		this.session = session;
		this.service = service;
		this.store = store;
		this.sender = sender;
		// The state manager gets the same session and service, and setService keeps its service in
		// step.
		this.stateManager = new MessageStateManager(session, service);
		this.executor = Executors.newSingleThreadExecutor();
		this.pendingTasks = new ConcurrentHashMap<BigInteger, VoiceMessageReceiver>();
		this.listeners = new CopyOnWriteArrayList<MessageDeliveryListener>();
	}
	public MessageStateManager getStateManager() { return stateManager; }
	public void setService(TeamworkService service) {
		this.service = service;
		if (stateManager != null) stateManager.setService(service);
	}
	/**
	 * After shutdown, any dispatchMessage call that creates a task fails in submit, because an
	 * ExecutorService rejects new work once shut down.
	 */
	public void shutdown() { executor.shutdown(); }
	/**
	 * Statuses 50, 51, 54 and 60 cast the event to ExtendedMessage, so those events must be of
	 * that type; statuses without a case are dropped.
	 */
	public void dispatchMessage(SocketMessage event) {
		
		SocketMessageTask task = null;
		switch(event.getStatus()) {
			case 50:
			case 51:
			case 54: {
				task = new SendMessageTask(context, session, (ExtendedMessage)event, store, service, sender, this, this);
				break;
				}
			case 52:
			case 53:
			case 55:
			case 56: {
				// parts of one transfer share the serial number and are collected by one receiver
				synchronized(pendingTasks) {
					// ConcurrentHashMap rejects null keys, so these events need a non-null serial
					// number.
					task = pendingTasks.get(event.getSerialNumber());
					if (task != null) {
						((VoiceMessageReceiver)task).addTask(event);
					} else {
						// The new receiver is registered before its first part is added, and its
						// idle timer is started only here, once per receiver.
						task = new VoiceMessageReceiver(context, session, service, sender, stateManager, this, this);
						pendingTasks.put(event.getSerialNumber(), (VoiceMessageReceiver)task);
						((VoiceMessageReceiver)task).addTask(event);
						((VoiceMessageReceiver)task).startIdleTimer();
					}
				}				
				break;
				}
			case 60: {
				task = new SingleMessageReceiver(context, session, (ExtendedMessage)event, service, sender, this, this);
				break;
				}
			case 10: {
				synchronized(pendingTasks) {
					// Status 10 fails the pending receiver for that serial number and removes it;
					// nothing is submitted, and an unknown serial number is ignored.
					task = pendingTasks.get(event.getSerialNumber());
					if (task != null) {
						((VoiceMessageReceiver)task).failTask();
						pendingTasks.remove(event.getSerialNumber());
						task = null;
					}
				}
				break;
				}
			default:
				task = null;
		}
		// A receiver found in pendingTasks is submitted again for every part that arrives, so the
		// same task can be queued several times.
		if (task != null) executor.submit(task);
	}
}
