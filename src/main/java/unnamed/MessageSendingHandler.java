package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;

/**
 * Sends over the socket; completion comes through onMessageIdReceived, which is triggered by the
 * server-assigned ID.
 */
public class MessageSendingHandler extends AbstractSendingTask {

    public MessageSendingHandler(Context context, ConnectionProfile account, OutgoingMessage message,
                                 ChatKey conversation, TeamworkService service, ConversationDatabase store,
                                 SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
    }

    @Override
    public void run() {
        if (!pending.get()) return;
        message.setStatus(3);
        listener.onItemRemoved(conversation, message);
        // Uses the audio encoder.
        SocketMessage socketContent = MessageEncoder.encodeAudioMessage(message);
        if (service != null && service.getConnection() != null
                && service.getConnection().isReady()) {
            service.getConnection().sendMessage(socketContent);
        }
        start();
    }

    /**
     * Synchronized so an ID reply cannot interleave with another completion on the same task.
     * Returns whether the message was stored.
     */
    @Override
    public synchronized boolean onMessageIdReceived(ChatKey target, BigInteger messageId, int oldSeq) {
        message.setMessageKey(new ChatMessage.MessageKey(messageId, oldSeq));
        message.setStatus(1);

        // Store
        boolean stored = store.updateMessage(target, message);
        if (stored) {
            // The location preview is moved to its final path only after a successful save, and
            // only if the file exists.
            String oldPreviewPathString = FilePaths.getTempLocationPreviewPath(context, account.getTbId(), message);
            File oldPreviewFile = new File(oldPreviewPathString);
            if (oldPreviewFile.exists()) {
                String desPreviewPathString = FilePaths.getFinalLocationPreviewPath(context, account.getTbId(), message);
                File desFile = new File(desPreviewPathString);
                oldPreviewFile.renameTo(desFile);
            }

            DebugLog.logInfo("MessageSendingHandler", "Messages sending: Message returned id received: " + message.getMessageId() + "/" + message.getSequence());
            listener.onItemRemoved(target, message);
            sent.set(true);
            pending.set(false);
            cancelTimer();
            callback.onTaskFinished(this);
        } else {
            message.setMessageKey(ChatMessage.MessageKey.fromSequence(oldSeq));
            message.setStatus(0);
            listener.onItemRemoved(target, message);
            // On a save failure, sent and pending are left unchanged, unlike in the success path.
            cancelTimer();
            callback.onTaskFinished(this);
        }
        return stored;
    }

}
