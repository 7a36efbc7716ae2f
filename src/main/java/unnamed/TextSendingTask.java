package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

/**
 * Sends a message over the socket connection and relies on the base timer to retry or fail.
 */
public class TextSendingTask extends AbstractSendingTask {

    public TextSendingTask(Context context, ConnectionProfile account, OutgoingMessage message,
                           ChatKey conversation, TeamworkService service, ConversationDatabase store,
                           SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
    }

    @Override
    public void run() {
        if (!pending.get()) return;
        this.message.setStatus(3);
        this.listener.onItemRemoved(this.conversation, this.message);
        // Uses the video encoder even though this task is named for text.
        SocketMessage socketContent = MessageEncoder.encodeVideoMessage(message);
        // If the socket manager is not ready, nothing is sent now; start() still arms the timer so
        // a timeout path follows.
        if (service != null && service.getConnection() != null
                && service.getConnection().isReady()) {
            service.getConnection().sendMessage(socketContent);
        }
        start();
    }

}
