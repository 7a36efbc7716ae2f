/*
 * Sends an already-recorded voice file as socket messages: a start marker, one data message per
 * packet read from the file, and an end marker. They are numbered by an increasing sortKey, and
 * start() is called afterwards. A missing file, an unopenable stream or a rejected packet header
 * cancels the task instead. When the server returns a message id, the id is stored, the temp voice
 * file is renamed and the task finishes.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;

public class VoiceSendingTask extends AbstractSendingTask {

    public VoiceSendingTask(Context context, ConnectionProfile account, OutgoingMessage message, ChatKey conversation,
                            TeamworkService service, ConversationDatabase store, SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
    }

    @Override
    public void run() {

        // Skip if this task is no longer pending
        if (!pending.get()) {
            return;
        }

        // Mark the message as Sending
        message.setStatus(3);
        listener.onItemRemoved(conversation, message);

        // Prepare voice file for sending
        int sortKey = 1;
        boolean readIOError = false;
        String voicePath = FilePaths.getVoicePath(context, account.getTbId(), message);
        File voiceFile = new File(voicePath);

        if (!voiceFile.exists()) {
            DebugLog.logWarning("VoiceSendingTask", "Voice Sending Fail: File not exist");
            cancel();
            return;
        }

        // Build the start marker
        SocketMessage startMessage = MessageEncoder.encodeMessageWithType(message, 1);

        // Send the pending message to the queue
        if (service != null && service.getConnection() != null && service.getConnection().isReady()) {
            service.getConnection().sendMessage(startMessage);
            sortKey ++;
        }

        // read the file
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(voiceFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inputStream == null) {
            DebugLog.logWarning("VoiceSendingTask", "Voice Sending Fail: InputStream == null");
            cancel();
            return;
        }

        // Each packet starts with a fixed-size header
        byte[] packetBytes = new byte[17];

        try {
            while (inputStream.read(packetBytes) != -1) {
                byte[] payloadBytes;

                Packet packet = Packet.fromBytes(packetBytes);

                // A rejected header counts as a read error, so the task is cancelled and no end
                // marker is sent.
                if (packet == null) {
                    readIOError = true;
                    break;
                }

                if (packet != null) {
                    payloadBytes = new byte[(int)packet.getFlags()];
                    // End of stream while reading a payload stops the loop without flagging an
                    // error, so that packet is skipped but the end marker is still sent.
                    if (inputStream.read(payloadBytes) == -1) {
                        break;
                    }

                    packet.setPayload(payloadBytes);
                }

                // This runs only when fromBytes returned a packet; a rejected header ends the
                // read loop above as a read error.
                ExtendedMessage voiceSendingContent = MessageEncoder.encodeMessageWithData(
                    message, packet.toBytes(), sortKey);

                // Send the pending message to the queue
                if (service != null && service.getConnection() != null && service.getConnection().isReady()) {
                    service.getConnection().sendMessage(voiceSendingContent);
                }

                // Incremented even when the connection is not ready and the message is dropped, so
                // keys stay tied to file order.
                sortKey ++;

            }
        } catch (IOException e) {
            e.printStackTrace();
            readIOError = true;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (readIOError) {
            DebugLog.logWarning("VoiceSendingTask", "Voice Sending Fail: IOException during read voice file");
            cancel();
            return;
        }

        // Build the end marker
        SocketMessage endMessage = MessageEncoder.encodeMessageHeader(message, sortKey);

        // Send the pending message to the queue
        if (service != null && service.getConnection() != null && service.getConnection().isReady()) {
            service.getConnection().sendMessage(endMessage);
        }

        start();
    }

    @Override
    public synchronized boolean onMessageIdReceived(ChatKey conversation, BigInteger messageId, int sequence) {

        message.setMessageKey(new ChatMessage.MessageKey(messageId, sequence));
        message.setStatus(1);

        boolean result = store.updateMessage(conversation, message);

        if (result) {
            DebugLog.logInfo("MessageSendingHandler", "Messages sending: Message returned id received: " + message.getMessageId() + "/" + message.getSequence());
            // Rename the file if successfully updated
            String preFilename = FilePaths.getTempVoicePath(context, account.getTbId(), message);
            File tmpFile = new File(preFilename);
            if (tmpFile.exists()) {
                String newFilename = FilePaths.getFinalVoicePath(context, account.getTbId(), message);
                File movedFile = new File(newFilename);
                tmpFile.renameTo(movedFile);
            }

            // Notify the message has been successfully updated
            listener.onItemRemoved(conversation, message);
            // Mark the sending process finished
            sent.set(true);
            pending.set(false);
            cancelTimer();

            callback.onTaskFinished(this);
        }
        else {
            message.setMessageKey(ChatMessage.MessageKey.fromSequence(sequence));
            message.setStatus(0);

            cancelTimer();

            callback.onTaskFinished(this);
        }

        return result;
    }
}
