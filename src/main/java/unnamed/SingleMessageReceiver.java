/*
 * Stores one complete received message. It builds a ChatMessage from the ExtendedMessage, cancels
 * the task for content types 2, 4 and 5, stamps a time, sets status 1, and inserts the message
 * unless one with the same id is already stored. Each run reports either done or cancelled to the
 * task listener, and the delivery listener hears only after a new insert succeeds.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.util.Date;

public class SingleMessageReceiver extends SocketMessageTask {
    private ExtendedMessage voiceTask;

    public SingleMessageReceiver(Context context, ConnectionProfile session, ExtendedMessage task, TeamworkService service, ConversationDatabase store, MessageTaskListener listener, MessageDeliveryListener stateListener) {
        super(context, session, service, store, listener, stateListener);

        this.voiceTask = task;
    }

    @Override
    public void run() {
        if (voiceTask.getId() == session.getTbId()) {
            message = buildMessage(voiceTask);

        } else {
            message = buildStateMessage(voiceTask);
        }

        // Content type 2 is the only type VoiceMessageReceiver goes on to save, and it is turned
        // away here along with 4 and 5.
        if (message.getContentType() == 2 ||
                message.getContentType() == 5 ||
                message.getContentType() == 4) {
            if (listener != null) {
                listener.onTaskCancelled(this);
            }

            return;
        }

        // Status 54 keeps the task's own getCreatedAt() time; any other status uses the local
        // time.
        if (voiceTask.getStatus() == 54) {
            message.setTimestamp(voiceTask.getCreatedAt());
        } else {
            message.setTimestamp(new Date());
        }

        message.setStatus(1);

        ChatKey streamKey = new ChatKey(message.getLocalId(), message.isPinned());
        // The lookup by message id turns a repeated delivery into a no-op that still reports done
        // but sends no second acknowledgement.
        if (sender.findMessage(streamKey.getId(), streamKey.isGroup(), message.getMessageId()) == null) {
            if (sender.insertMessage(streamKey, message)) {
                if (listener != null) {
                    listener.onTaskDone(this);
                }

                if (stateListener != null) {
                    stateListener.onMessageAcknowledged(streamKey, message, voiceTask.getStatus() == 54);
                }

            } else {
                if (listener != null) {
                    listener.onTaskCancelled(this);
                }
            }

        } else {
            if (listener != null) {
                listener.onTaskDone(this);
            }
        }
    }
}
