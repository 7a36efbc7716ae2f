/*
 * Tracks a short-lived state for each conversation and sender, started by status messages, and
 * tells listeners and per-conversation callbacks when that state starts or ends. The dispatcher
 * feeds it through onMessagePending, onMessageCompleted, onMessageDone and onMessageFailed, and
 * each entry sits in a two-level map keyed by conversation and then by sender id. An entry started
 * by a status message carries a Timer, and its TimeoutTask removes the entry when the announced
 * time runs out; removal cancels that timer. Outgoing status requests are built on a fresh thread
 * and then queued on a single-thread executor, so they go out one at a time in submission order.
 */
package unnamed;

import com.allara.teamwork.base.service.TeamworkService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageStateManager {

	/**
	 * Inner maps are keyed by sender id, and removeState drops a conversation whose inner map
	 * becomes empty.
	 */
	private ConcurrentHashMap<ChatKey, ConcurrentHashMap<Integer, StateEntry>> states;
	private TeamworkService service;
	private ConnectionProfile session;
	protected ExecutorService executor;
	private CopyOnWriteArrayList<ConversationChangeListener> listeners;
	/**
	 * A conversation's list is created on its first addCallback and dropped when its last callback
	 * is removed.
	 */
	private ConcurrentHashMap<ChatKey, CopyOnWriteArrayList<StateCallback>> callbacks;

	public void addListener(ConversationChangeListener listener) {
		// Duplicates are skipped, and the copy-on-write list lets the notify loops iterate a
		// snapshot while listeners change.
		if (!this.listeners.contains(listener)) this.listeners.add(listener);
	}
	public synchronized void removeListener(ConversationChangeListener listener) {
		this.listeners.remove(listener);
	}
	public void notifyStarted(ChatKey conversation) {
		for (ConversationChangeListener listener : listeners)
			listener.onConversationChanged(conversation);
	}
	/**
	 * Sends the same onConversationChanged event as notifyStarted, so a listener must read the
	 * current state to tell a start from an end.
	 */
	public void notifyFinished(ChatKey conversation) {
		for (ConversationChangeListener listener : listeners)
			listener.onConversationChanged(conversation);
	}
	public synchronized void addCallback(ChatKey conversation, StateCallback callback) {
		if (callbacks.containsKey(conversation)) {
			CopyOnWriteArrayList<StateCallback> observableCallbacks = callbacks.get(conversation);
			if (!observableCallbacks.contains(callback)) observableCallbacks.add(callback);
		} else {
			CopyOnWriteArrayList<StateCallback> observableCallbacks = new CopyOnWriteArrayList<StateCallback>();
			observableCallbacks.add(callback);
			callbacks.put(conversation, observableCallbacks);
		}
	}
	public synchronized void removeCallback(ChatKey conversation, StateCallback callback) {
		if (callbacks.containsKey(conversation)) {
			CopyOnWriteArrayList<StateCallback> observableCallbacks = callbacks.get(conversation);
			observableCallbacks.remove(callback);
			if (observableCallbacks.size() == 0) callbacks.remove(conversation);
		}
	}
	/**
	 * Runs on the caller's thread with no lock, and iterating a copy-on-write list walks a
	 * snapshot, so a callback removed during the loop may still run once.
	 */
	public void invokeCallbacks(ChatKey conversation) {
		if (callbacks.containsKey(conversation)) {
			CopyOnWriteArrayList<StateCallback> observableCallbacks = callbacks.get(conversation);
			for (StateCallback callback : observableCallbacks) callback.invoke();
		}
	}
	public void invokeCallbacksFinished(ChatKey conversation) {
		if (callbacks.containsKey(conversation)) {
			CopyOnWriteArrayList<StateCallback> observableCallbacks = callbacks.get(conversation);
			for (StateCallback callback : observableCallbacks) callback.invoke();
		}
	}

	public MessageStateManager(ConnectionProfile session, TeamworkService service) {

		this.session = session;
		this.service = service;
		this.executor = Executors.newSingleThreadExecutor();
		this.states = new ConcurrentHashMap<ChatKey, ConcurrentHashMap<Integer,StateEntry>>();
		this.listeners = new CopyOnWriteArrayList<ConversationChangeListener>();
		this.callbacks = new ConcurrentHashMap<ChatKey, CopyOnWriteArrayList<StateCallback>>();
	}
	public ConcurrentHashMap<ChatKey, ConcurrentHashMap<Integer, StateEntry>> getStates() { return states; }
	public void setService(TeamworkService service) { this.service = service; }

	/**
	 * Returns at once: the worker thread only builds the message and queues a StatusSendingTask.
	 * The service field is read when the worker runs, so a setService made in the meantime already
	 * applies.
	 */
	public void sendRequest(final ChatKey chatTarget, final int type, final int time) {

		Thread worker = new Thread(new Runnable() {
			@Override public void run() {
				OutgoingMessage message = buildMessage(chatTarget);
				StatusMessage content = new StatusMessage(null, null);
				content.setType(type);
				content.setTime(time);
				message.setContent(content);
				StatusSendingTask task = new StatusSendingTask(service, message);
				executor.submit(task);
			}
		});
		worker.start();
	}
	private OutgoingMessage buildMessage(ChatKey conversation) {

		OutgoingMessage message = new OutgoingMessage();
		// A request targets the conversation itself: its id serves as both local id and receiver
		// id, and the group flag goes into pinned, which SendMessageTask later reads back into a
		// ChatKey.
		message.setMessageKey((ChatMessage.MessageKey)null);
		message.setLocalId(conversation.getId());
		message.setPinned(conversation.isGroup());
		message.setSenderId(session.getTbId());
		message.setReceiverId(conversation.getId());
		message.setTimestamp(new Date());
		return message;
	}
	public void onMessageCompleted(ChatKey conversation, ChatMessage message) {
		
		// content type 8 carries a StatusMessage
		if (message.getContentType() == 8) {
			StatusMessage content = (StatusMessage)message.getContent();
			// Only sub-type 1 starts a state; status messages of any other sub-type are ignored
			// here.
			if (content.getType2() == 1) {
				if (states.containsKey(conversation)) {
					ConcurrentHashMap<Integer, StateEntry> entries = states.get(conversation);
					if (entries.containsKey(message.getSenderId())) {
						StateEntry entry = entries.get(message.getSenderId());
						if (entry != null) {
							// The old timer is cancelled before the entry is replaced, so its
							// TimeoutTask cannot later remove the new entry for the same sender.
							if (entry.getTimer() != null) entry.getTimer().cancel();
							entries.remove(message.getSenderId());
						}
					}
					// Example: a status with time 3000 gives an entry whose timer fires after 4000
					// ms.
					StateEntry entry = new StateEntry(message.getSenderId(), content.getType2(), createTimer(conversation, message, content.getTime()));
					entries.put(message.getSenderId(), entry);
					states.put(conversation, entries);
				} else {
					StateEntry entry = new StateEntry(message.getSenderId(), content.getType2(), createTimer(conversation, message, content.getTime()));
					ConcurrentHashMap<Integer, StateEntry> entries = new ConcurrentHashMap<Integer, MessageStateManager.StateEntry>();
					entries.put(message.getSenderId(), entry);
					states.put(conversation, entries);
				}
				// Listeners and callbacks are told even when an existing entry was only replaced.
				notifyStarted(conversation);
				invokeCallbacks(conversation);
			}
		}
	}
	/**
	 * Content type 2 adds an entry with status 2 and no timer, which stays until onMessageDone or
	 * onMessageFailed removes it. An entry that already exists for the sender, timed or not, is
	 * left untouched.
	 */
	public void onMessagePending(ChatKey conversation, ChatMessage message) {
		
		if (message.getContentType() == 2) {
			if (states.containsKey(conversation)) {
				ConcurrentHashMap<Integer, StateEntry> entries = states.get(conversation);
				if (!entries.containsKey(message.getSenderId())) {
					StateEntry entry = new StateEntry(message.getSenderId(), 2, null);
					entries.put(message.getSenderId(), entry);
					states.put(conversation, entries);
				}
			} else {
				StateEntry entry = new StateEntry(message.getSenderId(), 2, null);
				ConcurrentHashMap<Integer, StateEntry> entries = new ConcurrentHashMap<Integer, MessageStateManager.StateEntry>();
				entries.put(message.getSenderId(), entry);
				states.put(conversation, entries);
			}
		}	
	}
	public void onMessageDone(ChatKey conversation, ChatMessage message) {
		
		// Content types 1 and 2 both end a state here, while onMessageFailed reacts only to type
		// 2. Listeners are notified even when no entry existed.
		if ((message.getContentType() == 1) || (message.getContentType() == 2)) {
			removeState(conversation, message);
			notifyFinished(conversation);
			invokeCallbacksFinished(conversation);
		}
	}
	public void onMessageFailed(ChatKey conversation, ChatMessage message) {
		
		if (message.getContentType() == 2) {
			removeState(conversation, message);
			notifyFinished(conversation);
			invokeCallbacksFinished(conversation);
		}
	}
	/**
	 * Each call makes a new Timer, and that Timer's own background thread runs the TimeoutTask.
	 */
	public synchronized Timer createTimer(ChatKey conversation, ChatMessage message, int timeout) {

		// the state expires one second after the announced time
		Timer timer = new Timer();
		timer.schedule(new TimeoutTask(conversation, message), timeout + 1000);
		return timer;
	}
	private void removeState(ChatKey conversation, ChatMessage message) {

		// A missing conversation or sender is a no-op, so when done, failed and timeout calls
		// repeat for one sender, only the first removes anything.
		ConcurrentHashMap<Integer, StateEntry> entries = states.get(conversation); 
		if (entries != null) {
			if (entries.containsKey(message.getSenderId())) {
				StateEntry currentEntry = entries.get(message.getSenderId());
				if (currentEntry != null) {
					if (currentEntry.getTimer() != null) currentEntry.getTimer().cancel();
					entries.remove(message.getSenderId());
				}
				// The emptiness check runs only when the sender was present.
				if (entries.size() == 0) states.remove(conversation);
			}
		}
	}

	/**
	 * Captures the conversation and message when it is scheduled. When it fires on the timer
	 * thread, it removes that sender's entry and sends the same finished notifications as
	 * onMessageDone.
	 */
	class TimeoutTask extends TimerTask {

		private ChatKey conversation;
		private ChatMessage message;

		public TimeoutTask(ChatKey conversation, ChatMessage message) {
			this.conversation = conversation;
			this.message = message;
		}
		@Override
		public void run() {

			removeState(conversation, message);
			notifyFinished(conversation);
			invokeCallbacksFinished(conversation);
		}
	}

	/**
	 * One sender's state in a conversation. The first constructor argument receives the sender id;
	 * status is 1 for entries from onMessageCompleted and 2 for those from onMessagePending; the
	 * timer is null for the latter.
	 */
	public class StateEntry {

		private int messageId;
		private int status;
		private Timer timer;

		public StateEntry(int messageId, int status, Timer timer) {
			this.messageId = messageId;
			this.status = status;
			this.timer = timer;
		}
		public int getMessageId() { return messageId; }
		public void setMessageId(int messageId) { this.messageId = messageId; }

		public int getStatus() { return status; }
		public void setStatus(int status) { this.status = status; }

		public Timer getTimer() { return timer; }
		public void setTimer(Timer timer) { this.timer = timer; }
	}	
}
