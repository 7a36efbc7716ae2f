/*
 * Keeps stored conversations in step with message, outgoing-item and cloud-state events. Each
 * callback only queues a task on one background thread, so store reads, store writes and listener
 * calls happen off the caller's thread and in the order the events arrived. A task looks the
 * conversation up by id and group flag, may create it or move its last time forward, and then
 * persists it through saveEntry, which writes to the store and fires onEntryInserted. The
 * state-map task instead writes each entry directly and signals onBatchDone once at the end.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理消息缓存的会话，在子线程执行
 */
public class CacheUpdater implements CloudStateListener, MessageDeliveryListener, ConversationItemListener {

    private ConversationDatabase store;
    /**
     * Runs the queued tasks strictly one after another, so two events for the same conversation
     * never race on the read-then-write done inside them.
     */
    private ExecutorService executor;
    /**
     * Copy-on-write, so the notify loops on the worker thread iterate a stable snapshot while
     * addListener or removeListener runs on another thread.
     */
    private CopyOnWriteArrayList<CacheChangeListener> listeners;

    /**
     * Re-saves an existing conversation so that listeners are told about it; a delivery for a
     * conversation that is not stored is ignored rather than creating one.
     */
    @Override
    public void onMessageDelivered(final ChatKey target, final ChatMessage message, boolean ack) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                if (cachedEntry3 == null) {
                    return;
                }
                saveEntry(cachedEntry3);
            }
        });
    }

    /**
     * Unlike delivery, an acknowledgement creates the conversation when it is missing, seeded with
     * the message timestamp, while an existing one only moves forward. Example: with a stored time
     * of 10:00, a message at 09:58 leaves 10:00 and a message at 10:05 sets 10:05.
     */
    @Override
    public void onMessageAcknowledged(final ChatKey target, final ChatMessage message, boolean ack) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());

                if (cachedEntry3 == null) {
                    cachedEntry3 = new Conversation(target.getId(), target.isGroup(), message.getTimestamp());
                    store.insertConversation(cachedEntry3);
                } else {
                    if (message.getTimestamp().after(cachedEntry3.getLastTime())) {
                        cachedEntry3.setLastTime(message.getTimestamp());
                    }
                }
                saveEntry(cachedEntry3);
            }
        });
    }

    /**
     * Same lookup and re-save as delivery; no conversation is created and the stored time is left
     * as it is.
     */
    @Override
    public void onMessageSendResult(final ChatKey target, final ChatMessage message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                if (cachedEntry3 == null) {
                    return;
                }
                saveEntry(cachedEntry3);
            }
        });
    }

    /**
     * Status 2 items return before any store access. Otherwise a missing conversation is created,
     * and an existing one takes the item timestamp unconditionally, even when that is older than
     * the stored time.
     */
    @Override
    public void onItemAdded(final ChatKey target, final OutgoingMessage message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (message.getStatus() == 2) {
                    return;
                }
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());

                if (cachedEntry3 == null) {
                    cachedEntry3 = new Conversation(target.getId(), target.isGroup(), message.getTimestamp());
                    store.insertConversation(cachedEntry3);
                } else {
                    cachedEntry3.setLastTime(message.getTimestamp());
                }
                saveEntry(cachedEntry3);
            }
        });
    }

    @Override
    public void onItemUpdated(final ChatKey target, final OutgoingMessage message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                if (cachedEntry3 == null) {
                    return;
                }
                saveEntry(cachedEntry3);
            }
        });
    }

    @Override
    public void onItemRemoved(final ChatKey target, final OutgoingMessage message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                // Short-circuit order matters: the content is cast to AudioPayload only when the
                // status is 2 and the receiver type is 2 or 3. Example: status 2 with type 1 takes
                // this branch whatever the content is, while status 2 with type 3 and duration 0
                // falls to the else branch.
                if (message.getStatus() == 2
                        && (
                        message.getReceiverType() == 1
                                || (((message.getReceiverType() == 2)
                                || (message.getReceiverType() == 3))
                                && ((AudioPayload) message.getContent()).getDuration() > 0))) {
                    if (cachedEntry3 == null) {
                        cachedEntry3 = new Conversation(target.getId(), target.isGroup(), message.getTimestamp());
                        store.insertConversation(cachedEntry3);
                    } else {
                        cachedEntry3.setLastTime(message.getTimestamp());
                    }
                    saveEntry(cachedEntry3);
                } else if (cachedEntry3 != null) {
                    cachedEntry3.setLastTime(message.getTimestamp());
                    saveEntry(cachedEntry3);
                }
            }
        });
    }

    /**
     * The map is not copied here; the task iterates it later on the worker thread, so changes the
     * caller makes after this call may be seen.
     */
    @Override
    public void onStateMapUpdated(final HashMap<ChatKey, ArrayList<BigInteger>> states) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<ChatKey, ArrayList<BigInteger>>> entries = states.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<ChatKey, ArrayList<BigInteger>> entry = entries.next();

                    ChatKey target = entry.getKey();

                    // A target with no stored message makes this null; such an entry is skipped
                    // and the remaining entries and notifyBatchDone still run.
                    ChatMessage latestMessage = store.findLatest(target);
                    if (latestMessage == null) {
                        continue;
                    }

                    Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                    // A conversation created here already carries the latest timestamp, and the
                    // setLastTime below also applies it to one found on the second lookup.
                    if (cachedEntry3 == null) {
                        cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                        if (cachedEntry3 == null) {
                            cachedEntry3 = new Conversation(target.getId(), target.isGroup(), latestMessage.getTimestamp());
                            store.insertConversation(cachedEntry3);
                        }

                        //消息更新1
                        cachedEntry3.setLastTime(latestMessage.getTimestamp());

                    } else if (latestMessage.getTimestamp().after(cachedEntry3.getLastTime())) {
                        //消息更新2
                        cachedEntry3.setLastTime(latestMessage.getTimestamp());
                    }

                    // Writes straight to the store instead of going through saveEntry, so no
                    // per-entry onEntryInserted fires for a state-map update.
                    store.updateConversation(cachedEntry3);
                }
                // Fires once per map after every entry is handled, even when the map was empty or
                // every entry was skipped.
                notifyBatchDone();
            }
        });
    }

    @Override
    public void onMessagesRead(final ChatKey target, final List<ChatMessage> messages) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                if (cachedEntry3 == null) {
                    return;
                }
                saveEntry(cachedEntry3);
            }
        });
    }

    /**
     * When no conversation is stored, listeners still receive onBatchDone; otherwise the entry is
     * re-saved and onEntryInserted fires.
     */
    @Override
    public void onMessagesDeleted(final ChatKey target, final List<ChatMessage> messages) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Conversation cachedEntry3 = store.getConversation(target.getId(), target.isGroup());
                if (cachedEntry3 == null) {
                    notifyBatchDone();
                    return;
                }
                saveEntry(cachedEntry3);
            }
        });
    }

    /**
     * Synchronized so that the contains check and the add act as one step against other add and
     * remove calls, which keeps each listener, compared by equals, registered at most once.
     */
    public synchronized void addListener(CacheChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(CacheChangeListener listener) {
        listeners.remove(listener);
    }

    public void notifyEntryUpdated(Conversation entry) {
        for (CacheChangeListener listener : listeners) {
            listener.onEntryUpdated(entry);
        }
    }

    /**
     * Listener code runs on the worker thread. An exception from one listener skips the rest and
     * ends the task, and because tasks go through submit with the Future dropped, nothing reports
     * it.
     */
    public void notifyEntryInserted(Conversation entry) {
        for (CacheChangeListener listener : listeners) {
            listener.onEntryInserted(entry);
        }
    }

    public void notifyEntryRemoved(Conversation entry) {
        for (CacheChangeListener listener : listeners) {
            listener.onEntryRemoved(entry);
        }
    }

    public void notifyBatchDone() {
        for (CacheChangeListener listener : listeners) {
            listener.onBatchDone();
        }
    }

    /**
     * Each instance owns its own single-thread executor, which stays usable until shutdown is
     * called.
     */
    public CacheUpdater(ConversationDatabase store) {
        this.store = store;
        this.executor = Executors.newSingleThreadExecutor();
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Tasks already queued still run; callbacks made after this are rejected by the executor with
     * RejectedExecutionException on the caller's thread.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Persists with updateConversation, including a conversation that was just added by
     * insertConversation, and then notifies. It locks on this object, the same lock that
     * addListener and removeListener take.
     */
    private synchronized void saveEntry(Conversation chatCache3) {
        store.updateConversation(chatCache3);
        notifyEntryInserted(chatCache3);
    }

    private synchronized void deleteEntry(Conversation chatCache3) {
        store.deleteConversation(chatCache3);
        notifyEntryRemoved(chatCache3);
    }
}
