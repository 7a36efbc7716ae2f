/*
 * Tracks in-flight sending tasks per conversation, keyed by message sequence, and creates them on
 * submit. Only content type 2 is handled, as streaming voice. The manager acts as each task's
 * callback, removing the task from the maps when it ends. It is also each task's listener: it fans
 * every task event out to global listeners and to per-conversation pending listeners. Server
 * packets that assign an id or report a restriction are handled on a new thread each. The thread
 * finds the task by session, kind and page count, then hands the packet to that task.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageSendingManager implements SendingTaskCallback, ConversationItemListener
{
    protected Context context;
    protected ConnectionProfile account;
    protected TeamworkService service;
    protected ConversationDatabase store;
    protected ExecutorService executor;
    /**
     * The outer key is the conversation and the inner key is the message sequence. A second task
     * with the same sequence in the same conversation replaces the first.
     */
    protected ConcurrentHashMap<ChatKey, ConcurrentHashMap<Integer, AbstractSendingTask>> sendingTasks;
    /**
     * The notify loops iterate over a snapshot, so adding or removing a listener during a
     * notification does not throw ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ConversationItemListener> listeners;

    @Override
    public void onTaskFinished(AbstractSendingTask task)
    {
        // A task is removed by its message sequence. If the conversation has no map, or an empty
        // one, nothing happens.
        ConcurrentHashMap<Integer, AbstractSendingTask> chatSendingTasks = sendingTasks.get(task.getConversation());
        if (chatSendingTasks != null && chatSendingTasks.size() > 0) {
            chatSendingTasks.remove(task.getMessage().getSequence());
        }
    }

    @Override
    public void onTaskAborted(AbstractSendingTask task)
    {
        // Handled exactly like onTaskFinished.
        ConcurrentHashMap<Integer, AbstractSendingTask> chatSendingTasks = sendingTasks.get(task.getConversation());
        if (chatSendingTasks != null && chatSendingTasks.size() > 0) {
            chatSendingTasks.remove(task.getMessage().getSequence());
        }
    }

    @Override
    public void onItemAdded(ChatKey target, OutgoingMessage message)
    {
        // Each task event is forwarded twice: unchanged to every global listener, and as
        // onItemQueued to the conversation's pending listeners.
        notifyListenersQueued(target, message);
        notifyConversationQueued(target, message);
    }

    @Override
    public void onItemUpdated(ChatKey target, OutgoingMessage message)
    {
        // The conversation's pending listeners receive this as onItemStarted.
        notifyListenersDelivered(target, message);
        notifyConversationDelivered(target, message);
    }

    @Override
    public void onItemRemoved(ChatKey target, OutgoingMessage message)
    {
        // The conversation's pending listeners receive this as onItemCompleted. The tasks shown
        // report every status change through onItemRemoved, so most updates travel this path.
        notifyListenersFailed(target, message);
        notifyConversationFailed(target, message);
    }

    public synchronized void addListener(ConversationItemListener listener)
    {
        // The contains check runs under the lock, which keeps a listener from being added, and
        // called, twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ConversationItemListener listener)
    {
        listeners.remove(listener);
    }

    protected void notifyListenersQueued(ChatKey target, OutgoingMessage message)
    {
        for (ConversationItemListener listener : this.listeners) {
            listener.onItemAdded(target, message);
        }
    }

    protected void notifyListenersDelivered(ChatKey target, OutgoingMessage message)
    {
        for (ConversationItemListener listener : this.listeners) {
            listener.onItemUpdated(target, message);
        }
    }

    protected void notifyListenersFailed(ChatKey target, OutgoingMessage message)
    {
        for (ConversationItemListener listener : this.listeners) {
            listener.onItemRemoved(target, message);
        }
    }

    /**
     * A conversation key stays only while its list is non-empty, because
     * removeConversationListener removes lists once they are emptied.
     */
    private ConcurrentHashMap<ChatKey, CopyOnWriteArrayList<PendingItemListener>> conversationListeners;

    public synchronized void addConversationListener(ChatKey target, PendingItemListener listener)
    {
        if (conversationListeners.containsKey(target)) {
            CopyOnWriteArrayList<PendingItemListener> listeners = conversationListeners.get(target);
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        } else {
            CopyOnWriteArrayList<PendingItemListener> listeners = new CopyOnWriteArrayList<PendingItemListener>();
            listeners.add(listener);
            conversationListeners.put(target, listeners);
        }
    }

    public synchronized void removeConversationListener(ChatKey target, PendingItemListener listener)
    {
        if (conversationListeners.containsKey(target)) {
            CopyOnWriteArrayList<PendingItemListener> listeners = conversationListeners.get(target);
            listeners.remove(listener);
            if (listeners.size() == 0) {
                conversationListeners.remove(target);
            }
        }
    }

    protected void notifyConversationQueued(ChatKey target, OutgoingMessage message)
    {
        if (conversationListeners.containsKey(target)) {
            CopyOnWriteArrayList<PendingItemListener> listeners = conversationListeners.get(target);
            for (PendingItemListener listener : listeners) {
                listener.onItemQueued(message);
            }
        }
    }

    protected void notifyConversationDelivered(ChatKey target, OutgoingMessage message)
    {
        if (conversationListeners.containsKey(target)) {
            CopyOnWriteArrayList<PendingItemListener> listeners = conversationListeners.get(target);
            for (PendingItemListener listener : listeners) {
                listener.onItemStarted(message);
            }
        }
    }

    protected void notifyConversationFailed(ChatKey target, OutgoingMessage message)
    {
        if (conversationListeners.containsKey(target)) {
            CopyOnWriteArrayList<PendingItemListener> listeners = conversationListeners.get(target);
            for (PendingItemListener listener : listeners) {
                listener.onItemCompleted(message);
            }
        }
    }

    public MessageSendingManager(Context context, ConnectionProfile account, TeamworkService service, ConversationDatabase store)
    {
        this.context = context;
        this.account = account;
        this.service = service;
        this.store = store;
        this.executor = Executors.newSingleThreadExecutor();
        this.sendingTasks = new ConcurrentHashMap<ChatKey, ConcurrentHashMap<Integer, AbstractSendingTask>>();
        this.listeners = new CopyOnWriteArrayList<ConversationItemListener>();
        this.conversationListeners = new ConcurrentHashMap<ChatKey, CopyOnWriteArrayList<PendingItemListener>>();
    }

    public void setService(TeamworkService service)
    {
        this.service = service;
    }

    public void submitMessage(final ChatKey target, OutgoingMessage message, SoundRecorder streamingRecorder)
    {
        AbstractSendingTask task = null;
        // Only content type 2 yields a task: a streaming voice task fed by streamingRecorder. For
        // any other type the method returns before anything is registered or stored.
        switch (message.getContentType()) {
            case 2: {
                task = new StreamingVoiceSendingTask(
                        streamingRecorder,
                        context,
                        account,
                        message,
                        target,
                        service,
                        store,
                        this,
                        this
                );
                break;
            }
        }

        if (task == null) {
            return;
        }

        // The sequence used as the key here is the value that incoming packets supply as their
        // page count.
        if (sendingTasks.containsKey(target)) {
            sendingTasks.get(target).put(task.getMessage().getSequence(), task);
        } else {
            ConcurrentHashMap<Integer, AbstractSendingTask> chatSendingTasks =
                    new ConcurrentHashMap<Integer, AbstractSendingTask>();
            chatSendingTasks.put(task.getMessage().getSequence(), task);
            sendingTasks.put(target, chatSendingTasks);
        }

        // The message is stored with status 2 after its task is registered. The task is not run by
        // this method.
        message.setStatus(2);
        store.insertMessage(target, message);
    }

    public void cancelMessage(final ChatKey target, final ChatMessage msg)
    {
        // Only a streaming voice task is matched. It is removed from the map through
        // onTaskFinished, but its timer and flags are left alone, unlike cancelMessages, which
        // calls task.cancel().
        if (sendingTasks.containsKey(target)) {
            AbstractSendingTask task = sendingTasks.get(target).get(msg.getSequence());
            if (task != null && task instanceof StreamingVoiceSendingTask) {
                onTaskFinished((StreamingVoiceSendingTask) task);
            }
        }
    }

    public void cancelMessages(final ChatKey target, final ArrayList<ChatMessage> messages)
    {
        // Each message is looked up by its sequence, and messages with no registered task are
        // skipped. task.cancel() calls back onTaskFinished, which removes the entry.
        for (ChatMessage msg : messages) {
            if (sendingTasks.containsKey(target)) {
                AbstractSendingTask task = sendingTasks.get(target).get(msg.getSequence());
                if (task != null) {
                    task.cancel();
                }
            }
        }
    }

    public void sendMessageAsync(final SocketMessage packet)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Kind 1 maps to the boolean flag of ChatKey. It must match how the target was
                // built when the task was submitted, or the lookup misses.
                ChatKey target = new ChatKey(packet.getSessionId(), packet.getKind() == 1);
                ConcurrentHashMap<Integer, AbstractSendingTask> chatSendingTasks = sendingTasks.get(target);
                if (chatSendingTasks == null || chatSendingTasks.size() == 0) {
                    // No message pending
                    return;
                }

                // The packet's page count is used as the message sequence. For example, a task
                // registered under sequence 5 is found by a packet whose page count is 5.
                AbstractSendingTask task = chatSendingTasks.get(packet.getPageCount());
                if (task == null) {
                    return;
                }

                // The task stores the server serial number as the message id and ends itself
                // whether or not the store write succeeds.
                boolean ret = task.onMessageIdReceived(target, packet.getSerialNumber(), packet.getPageCount());
                if (ret) {
                    MessageEncoder.copyMessage(packet).setStatus((short) 59);
                }
            }
        }).start();
    }

    public void onMessageRestricted(final SocketMessage packet)
    {
        if (packet instanceof ExtendedMessage == false) {
            return;
        }
        final ExtendedMessage message = (ExtendedMessage) packet;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ChatKey target = new ChatKey(message.getSessionId(), message.getKind() == 1);
                byte[] extra = message.getExtra();
                // A one-byte extra is read as unsigned only for the log line and has no effect on
                // the outcome. For example, an extra byte of -1 is logged as 255.
                if (extra != null && extra.length == 1) {
                    ByteBuffer buf = CloudStateChangeUtil.allocateBuffer(1);
                    buf.put(extra[0]);
                    ((Buffer) buf).flip();
                    short flags = UnsignedBuffers.readUnsignedByte(buf);
                    DebugLog.logInfo("MessageSendingHandler", "Message sending restricted: " + message.getPageCount() + "/" + flags);
                }

                ConcurrentHashMap<Integer, AbstractSendingTask> chatSendingTasks = sendingTasks.get(target);
                if (chatSendingTasks == null || chatSendingTasks.size() == 0) {
                    // No message pending
                    return;
                }

                // This is the same sequence lookup as in sendMessageAsync. onRestricted then
                // stores the restricted status and ends the task.
                AbstractSendingTask task = chatSendingTasks.get(message.getPageCount());
                if (task == null) {
                    return;
                }

                task.onRestricted();
            }
        }).start();
    }

}
