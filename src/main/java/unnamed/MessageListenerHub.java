/*
 * Takes message events and relays them to global CloudStateListener objects and to per-chat
 * MessageLoadListener lists, and posts system notifications for other users' messages when push is
 * not enabled. A chat-to-id state map is first filtered on a background thread against the
 * conversation database, dropping delete-timed messages already due, then dispatched and followed
 * by a session sync. An arriving message with a timer also gets a conversation row if none exists,
 * then a sync.
 */
package unnamed;

import com.allara.teamwork.app.SessionSync;
import com.allara.teamwork.app.TeamworkApplication;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局消息监听器
 */
public class MessageListenerHub implements CloudStateListener, MessageDeliveryListener {

	private TeamworkApplication application;
	private CopyOnWriteArrayList<CloudStateListener> listeners;
	/**
	 * Per-chat listeners keyed by ChatKey, which therefore needs consistent equals and
	 * hashCode.
	 */
	private ConcurrentHashMap<ChatKey, CopyOnWriteArrayList<MessageLoadListener>> keyListeners;

	public MessageListenerHub(TeamworkApplication application) {
		this.application = application;
		this.listeners = new CopyOnWriteArrayList<>();
		this.keyListeners = new ConcurrentHashMap<>();
	}

	public void addListener(CloudStateListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(CloudStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * chatTarget must not be null, since ConcurrentHashMap rejects null keys with
	 * NullPointerException; a null listener is simply ignored.
	 */
	public void addKeyListener(ChatKey chatTarget, MessageLoadListener listener) {
		if (listener == null) {
			return;
		}

		if (keyListeners.containsKey(chatTarget)) {
			CopyOnWriteArrayList<MessageLoadListener> listenerList = keyListeners.get(chatTarget);
			if (!listenerList.contains(listener)) {
				listenerList.add(listener);
			}
		} else {
			CopyOnWriteArrayList<MessageLoadListener> listenerList = new CopyOnWriteArrayList<>();
			listenerList.add(listener);
			keyListeners.put(chatTarget, listenerList);
		}
	}

	public synchronized void removeKeyListener(ChatKey chatTarget, MessageLoadListener listener) {
		if (keyListeners.containsKey(chatTarget)) {
			CopyOnWriteArrayList<MessageLoadListener> listenerList = keyListeners.get(chatTarget);
			listenerList.remove(listener);
			// An emptied list is removed, so keyListeners only keeps chats that still have at
			// least one listener.
			if (listenerList.size() == 0) {
				keyListeners.remove(chatTarget);
			}
		}
	}

	/**
	 * Global listeners get the whole map first; then each chat in the map that has key listeners
	 * gets its own id list, and the other chats are skipped.
	 */
	public void dispatchCounts(HashMap<ChatKey, ArrayList<BigInteger>> stateMap) {
		for (CloudStateListener listener : listeners) {
			listener.onStateMapUpdated(stateMap);
		}

		for (Map.Entry<ChatKey, ArrayList<BigInteger>> entry : stateMap.entrySet()) {
			ChatKey chatTarget = entry.getKey();
			ArrayList<BigInteger> ids = entry.getValue();
			if (keyListeners.containsKey(chatTarget)) {
				for (MessageLoadListener listener : keyListeners.get(chatTarget)) {
					listener.onIdsLoaded(ids);
				}
			}
		}
	}


	@Override
	public void onStateMapUpdated(final HashMap<ChatKey, ArrayList<BigInteger>> stateMap) {
		// The database reads and the sync run on a new thread, so they do not block the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConversationDatabase messageStore = application.getConversationDb();

				// A new map is built, so the caller's stateMap is left unchanged.
				HashMap<ChatKey, ArrayList<BigInteger>> newStateMap = new HashMap<ChatKey, ArrayList<BigInteger>>();
				Iterator<Map.Entry<ChatKey, ArrayList<BigInteger>>> entries = stateMap.entrySet().iterator();
				while (entries.hasNext()) {
					ArrayList<BigInteger> counts = new ArrayList<>();
					Map.Entry<ChatKey, ArrayList<BigInteger>> entry = entries.next();
					ChatKey chatTarget = entry.getKey();
					ArrayList<BigInteger> ids = entry.getValue();
					ArrayList<ChatMessage.MessageKey> messageKeys = new ArrayList<ChatMessage.MessageKey>();
					for (BigInteger id : ids) {
						ChatMessage.MessageKey key = ChatMessage.MessageKey.fromId(id);
						messageKeys.add(key);
					}

					// Ids are turned into message keys and fetched in one lookup; counts gets only
					// ids of the messages that come back.
					ArrayList<ChatMessage> messages = messageStore.findMessages(chatTarget, messageKeys);
					for (ChatMessage message : messages) {
						// 跳过已到期、待删除的定时消息
						if (message.getTimer() != null && message.getTimer().getDate() != null) {
							// Skips a message whose timer type is "delete" and whose date is at or
							// before now: a date 1000 ms in the past gives -1000 and is dropped,
							// one 1000 ms ahead gives 1000 and is kept.
							if (message.getTimer().getDate().getValue() - System.currentTimeMillis() <= 0L &&
									message.getTimer().getDate().getType().equals("delete")) {
								continue;
							}
						}
							counts.add(message.getMessageId());
					}
					// Chats with nothing left are omitted, so listeners never get an empty list.
					if (counts.size() > 0) {
						newStateMap.put(chatTarget, counts);
					}
				}

				// Dispatch, then sync, both on this background thread, so the listener callbacks
				// here run off the caller's thread.
				dispatchCounts(newStateMap);

				ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(application.getApplicationContext());
				SessionSync.sync(application, sessionInfo);
			}
		}).start();
	}

	@Override
	public void onMessagesRead(ChatKey chatTarget, List<ChatMessage> messages) {
		handleReceivedMessages(chatTarget, messages);
	}

	@Override
	public void onMessagesDeleted(ChatKey chatTarget, List<ChatMessage> messages) {
		handleUpdatedMessages(chatTarget, messages);
	}

	/** A message stored as it arrived from the connection (relayed by the ChangeDispatcher). */
	@Override
	public void onMessageAcknowledged(ChatKey chatTarget, ChatMessage message, boolean originMessage) {
		// Status 1 limits this to new messages, which are notified only when push is off (see
		// notifyMessages).
		notifyMessages(chatTarget, Collections.singletonList(message), 1);
		// a message with a timer (e.g. delete at a time) gets its alarm; the timer scan goes by
		// conversation, so the first message of a chat makes its conversation here (the cache
		// updater, told after this hub, replaces it with the same row)
		if (message.getTimer() != null) {
			ConversationDatabase messageStore = application.getConversationDb();
			if (messageStore.getConversation(chatTarget.getId(), chatTarget.isGroup()) == null) {
				messageStore.insertConversation(new Conversation(chatTarget.getId(), chatTarget.isGroup(), message.getTimestamp()));
			}
			SessionSync.sync(application, SessionStore.getCurrentSessionInfo(application.getApplicationContext()));
		}
	}

	@Override
	public void onMessageSendResult(ChatKey chatTarget, ChatMessage message) {
	}

	@Override
	public void onMessageDelivered(ChatKey chatTarget, ChatMessage message, boolean result) {
	}

	/**
	 * Global listeners get onMessagesRead, the chat's listeners get onMessagesLoaded, then
	 * messages in status 6 update their existing notifications.
	 */
	public void handleReceivedMessages(final ChatKey chatTarget, final List<ChatMessage> messages) {
		for (CloudStateListener listener : listeners) {
			listener.onMessagesRead(chatTarget, messages);
		}

		if (keyListeners.containsKey(chatTarget)) {
			for (MessageLoadListener listener : keyListeners.get(chatTarget)) {
				listener.onMessagesLoaded(messages);
			}
		}

		notifyMessages(chatTarget, messages, 6);
	}

	private void notifyMessages(final ChatKey chatTarget, List<ChatMessage> messages, final int status) {
		// Push counts as on only when its status is Enabled and the user setting also allows it.
		boolean fcmEnabled = GcmManager.getStatus() == GcmManager.GcmStatus.Enabled
				&& SessionStore.isGcmEnableSetting(application.getApplicationContext());

		if (!fcmEnabled) {
			for (ChatMessage message : messages) {
				// The session is read for each message; with no session, or for messages sent from
				// this account's own id, nothing is posted.
				final ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(application.getApplicationContext());
				if (sessionInfo == null || message.getSenderId() == sessionInfo.getTbId()) {
					continue;
				}

				// Only messages in the given status notify: new ones (1) are added, recalled or
				// deleted ones (6) replace their notification's text. Each one starts its own thread.
				if (message.getStatus() == status) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (status == 6) {
								application.updateMessageNotification(sessionInfo, chatTarget, message);
							} else {
								application.notifyNewMessage(sessionInfo, chatTarget, message);
							}
						}
					}).start();
				}
			}
		}
	}

	public void handleUpdatedMessages(ChatKey chatTarget, List<ChatMessage> messages) {
		for (CloudStateListener listener : listeners) {
			listener.onMessagesDeleted(chatTarget, messages);
		}

		if (keyListeners.containsKey(chatTarget)) {
			for (MessageLoadListener listener : keyListeners.get(chatTarget)) {
				listener.onMessagesSynced(messages);
			}
		}
	}
}
