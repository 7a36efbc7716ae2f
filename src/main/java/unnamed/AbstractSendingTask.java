/*
 * Holds the shared state and ending logic for sending one outgoing message in one conversation.
 * Subclasses supply run() to do the actual send. A one-shot Timer armed by start() calls
 * onTimeout() unless a reply first marks the task sent. onTimeout, onError, onMessageIdReceived
 * and onRestricted each write the message to the store, notify the listener and report the end to
 * the callback, so the owner can drop the task. Every state-changing method and the timer body
 * lock the task instance, so replies, timeouts and cancels are handled one at a time.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractSendingTask implements Runnable
{
    protected Context context;
    protected ConnectionProfile account;
    protected OutgoingMessage message;
    protected ChatKey conversation;
    protected TeamworkService service;
    protected ConversationDatabase store;
    protected SendingTaskCallback callback;
    protected ConversationItemListener listener;
    protected Timer timer;
    /**
     * Set once a server outcome is being recorded. While true, start, cancel and the timer body
     * return without doing anything.
     */
    protected AtomicBoolean sent;
    /**
     * Starts true and is cleared by cancel or a stored reply. Subclasses check it at the top of
     * run(), so a cancelled task never sends.
     */
    protected AtomicBoolean pending;

    public OutgoingMessage getMessage()
    {
        return this.message;
    }

    public ChatKey getConversation()
    {
        return this.conversation;
    }

    public AbstractSendingTask(Context context, ConnectionProfile account, OutgoingMessage message,
                               ChatKey conversation, TeamworkService service, ConversationDatabase store,
                               SendingTaskCallback callback, ConversationItemListener listener)
    {
        this.context = context;
        this.account = account;
        this.message = message;
        this.conversation = conversation;
        this.service = service;
        this.store = store;
        this.callback = callback;
        this.listener = listener;
        this.sent = new AtomicBoolean();
        this.pending = new AtomicBoolean();
        sent.set(false);
        pending.set(true);
    }

    public synchronized void start()
    {
        if (sent.get()) {
            return;
        }

        // Dropping any earlier timer first keeps at most one timeout armed. Calling start twice
        // restarts the countdown instead of firing twice.
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // This is checked again under the task lock because a reply can mark the task sent
                // after the timer was scheduled but before it fires.
                synchronized (AbstractSendingTask.this) {
                    if (sent.get()) {
                        return;
                    }

                    onTimeout();
                }
            }
        }, UiTimings.LONG_TIMEOUT_MS);
    }

    public synchronized void cancelTimer()
    {
        if (timer == null) {
            return;
        }

        timer.cancel();
        timer = null;
    }

    public synchronized void cancel()
    {
        if (sent.get()) {
            return;
        }

        // Clearing pending makes a second cancel do nothing, and it also stops a run() that has
        // not started yet from sending.
        if (pending.get() == true) {
            pending.set(false);
            cancelTimer();
            callback.onTaskFinished(this);
        }
    }

    public synchronized void onTimeout()
    {
        DebugLog.logWarning("MessageSendingHandler", "send message time out: " + message.getMessageId());
        cancelTimer();
        // Timeout and error store the same status 0 and receiver type 1. Neither changes sent or
        // pending.
        message.setStatus(0);
        message.setReceiverType((short) 1);
        store.updateMessage(conversation, message);
        listener.onItemRemoved(conversation, message);
        callback.onTaskAborted(this);
    }

    public synchronized void onError()
    {
        DebugLog.logWarning("MessageSendingHandler", "send message error: " + message.getMessageId());
        cancelTimer();
        message.setStatus(0);
        message.setReceiverType((short) 1);
        store.updateMessage(conversation, message);
        listener.onItemRemoved(conversation, message);
        callback.onTaskAborted(this);
    }

    public synchronized boolean onMessageIdReceived(ChatKey target, BigInteger id, int sequence)
    {
        // The key pairs the server id with the local sequence the task was registered under.
        message.setMessageKey(new ChatMessage.MessageKey(id, sequence));
        message.setStatus(1);
        boolean ret = store.updateMessage(target, message);
        // Only a successful store write marks the task sent. On failure the key falls back to the
        // sequence alone and status 0. The callback is told in both branches, so the owner drops
        // the task either way.
        if (ret) {
            DebugLog.logInfo(
                    "MessageSendingHandler",
                    "Messages sending: Message returned id received: " + message.getMessageId() + "/" + message.getSequence()
            );
            listener.onItemRemoved(target, message);
            sent.set(true);
            pending.set(false);
            cancelTimer();
            callback.onTaskFinished(this);
        } else {
            message.setMessageKey(ChatMessage.MessageKey.fromSequence(sequence));
            message.setStatus(0);
            listener.onItemRemoved(target, message);
            cancelTimer();
            callback.onTaskFinished(this);
        }
        return ret;
    }

    public synchronized boolean onRestricted()
    {
        // Status 7 is stored here. The branches mirror onMessageIdReceived, except that a failed
        // write does not notify the listener.
        message.setStatus(7);
        boolean ret = store.updateMessage(conversation, message);
        if (ret) {
            DebugLog.logInfo(
                    "MessageSendingHandler",
                    "Messages sending: Message restricted: " + message.getSequence()
            );
            listener.onItemRemoved(conversation, message);
            sent.set(true);
            pending.set(false);
            cancelTimer();
            callback.onTaskFinished(this);
        } else {
            message.setStatus(0);
            cancelTimer();
            callback.onTaskFinished(this);
        }
        return ret;
    }
}
