/*
 * Sends a voice message while it is still being recorded. Events queued through enqueueAll wait
 * until the recorder reports its start has been reached, and then run handles each in queue order.
 * A start event updates the message and audio events are appended to a temporary file as frames.
 * End or cancel events finalize or delete the message. Each handled event is also forwarded to a
 * ready connection. When a message id returns, the temporary file is renamed to its final path.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StreamingVoiceSendingTask extends AbstractSendingTask {
    /**
     * A concurrent queue, so events can be added while run polls them; discardRecording clears it.
     */
    private ConcurrentLinkedQueue<SocketMessage> pendingEvents;
    private SoundRecorder streamGate;

    private RandomAccessFile audioFile;
    private int chunkCount = 0;
    private int sequence = 0;
    /**
     * Counts audio events since prepareRecording; endRecording derives duration and sample count
     * from it.
     */
    private int frameCount;

    /**
     * Set false by prepareRecording and true only by run, once the recorder's start is reached.
     */
    private boolean sendingReady;

    public StreamingVoiceSendingTask(SoundRecorder recorder, Context context, ConnectionProfile account, OutgoingMessage message, ChatKey conversation,
                                     TeamworkService service, ConversationDatabase store, SendingTaskCallback callback, ConversationItemListener listener) {
        super(context, account, message, conversation, service, store, callback, listener);
        streamGate = recorder;
        pendingEvents = new ConcurrentLinkedQueue<SocketMessage>();
    }

    @Override
    public void run() {
        // Flush queued events once sending is ready
        if (sendingReady) {
            while(!pendingEvents.isEmpty()) {
                handleEvent(pendingEvents.poll());
            }
        }
        else {   // Sending not ready
            // sendingReady becomes true only after this first drain, so an end event handled
            // within it takes endRecording's not-ready path and deletes the message.
            if (streamGate.isStartReached()) {
                while (!pendingEvents.isEmpty()) {
                    handleEvent(pendingEvents.poll());
                }
                sendingReady = true;
            }
            else {  // still waiting
                // While waiting, only the newest queued event is checked. Status 56 or 10 then
                // ends or cancels with sendingReady false, deleting the message and clearing the
                // queue; any other event stays queued.
                if (!pendingEvents.isEmpty()) {
                    SocketMessage lastEvent = (SocketMessage)lastOf(pendingEvents);
                    if (lastEvent != null) {
                        if (lastEvent.getStatus() == 56) {
                            endRecording();
                        }
                        else if (lastEvent.getStatus() == 10) {
                            cancelRecording();
                        }
                    }
                }
            }
        }
    }

    /**
     * Iterates to the final element; iter.next throws NoSuchElementException on an empty
     * collection, which is why run checks isEmpty first.
     */
    public Object lastOf(Collection c) {
        Iterator iter = c.iterator();
        Object last = iter.next();
        while (iter.hasNext()) {
            last = iter.next();
        }

        return last;
    }

    /**
     * Adds events in list order; ConcurrentLinkedQueue rejects null elements with a
     * NullPointerException.
     */
    public void enqueueAll(ArrayList<SocketMessage> events) {
        for (SocketMessage message : events) {
            pendingEvents.add(message);
        }
    }

    /**
     * Resets readiness and the frame count, takes object as the new message and opens its temp
     * voice file read-write. Returns false if the cast or the file open fails.
     */
    public boolean prepareRecording(Object object) {
        try {
            sendingReady = false;
            // Reset frame counter
            frameCount = 0;

            // Prepare the random access file for temp recording
            message = (OutgoingMessage)object;
            String voicePath = FilePaths.getTempVoicePath(context, account.getTbId(), message);
            audioFile = new RandomAccessFile(voicePath, "rw");

            DebugLog.logInfo("StreamingVoiceSendingTask", "Prepare Recording: " + message.getSequence());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarning("StreamingVoiceSendingTask", "Prepare Recording Fail" + message.getSequence());
            return false;
        }
    }

    private void startRecording() {
        // Mark the message as Sending
        message.setStatus(3);

        // Persist and publish the status change
        store.updateMessage(conversation, message);
        listener.onItemRemoved(conversation, message);
        DebugLog.logInfo("StreamingVoiceSendingTask", "Start Recording: " + message.getSequence());
    }

    private void endRecording() {
        if (sendingReady) {
            // Example: 25 frames give ceil(25*60/1000.0) = ceil(1.5) = 2 for duration and 25*960 =
            // 24000 samples.
            int duration = (int) Math.ceil(frameCount * 60 / 1000.0f);
            int numSamples = frameCount * 960;

            // Update the message for voice duration
            AudioPayload voiceBody = (AudioPayload) message.getContent();
            voiceBody.setDuration(duration);
            voiceBody.setNumSamples(numSamples);

            store.updateMessage(conversation, message);
            listener.onItemRemoved(conversation, message);

            start();
            DebugLog.logInfo("StreamingVoiceSendingTask", "End Recording: " + message.getSequence() + "/" + duration + "/" + numSamples);
        }
        else {
            // Remove the message that never started sending
            store.deleteMessage(conversation, message);
            listener.onItemUpdated(conversation, message);
            // Closes and deletes the temp file and clears queued events before the task reports
            // finished.
            discardRecording();
            this.callback.onTaskFinished(this);
            DebugLog.logWarning("StreamingVoiceSendingTask", "End Recording: sending not start/" + message.getSequence());
        }
    }

    /**
     * Public, and also the handler for status 10; it runs the same cleanup as an unstarted end,
     * without checking readiness.
     */
    public void cancelRecording() {
        // Remove the cancelled message
        store.deleteMessage(conversation, message);
        listener.onItemUpdated(conversation, message);

        discardRecording();
        this.callback.onTaskFinished(this);
        DebugLog.logInfo("StreamingVoiceSendingTask", "Cancel Recording");
    }

    private void handleEvent(SocketMessage e) {
        // Status is checked before sortKey, so an end or cancel event is never treated as a start
        // or as audio; only ExtendedMessage events carry audio.
        if (e.getStatus() == 56) {
            endRecording();
        }
        else if (e.getStatus() == 10) {
            cancelRecording();
        }
        else {
            if (e.getSortKey() == 1) {
                startRecording();
            } else {
                if (e instanceof ExtendedMessage) {
                    writeAudio(((ExtendedMessage)e).getContent());
                    frameCount ++;
                }
            }
        }

        // Runs for every event, including end and cancel; if the connection is missing or not
        // ready, the event is dropped, not requeued.
        if (service != null && service.getConnection() != null && service.getConnection().isReady()) {
            service.getConnection().sendMessage(e);
        }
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

    /**
     * Pre-increments, so the first call returns 1.
     */
    public int nextSequence() {
        sequence ++;
        return sequence;
    }
    
    private void writeAudio(byte[] audioData) {
        // The assert fires only with assertions enabled. Writes go to the current file pointer, so
        // frames append in arrival order; a failed write is only logged.
        assert audioData != null;

        if (audioFile != null) {
            try {
                audioFile.write(audioData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the queue first so no stale event runs later; the temp file is deleted only if it was
     * opened.
     */
    private void discardRecording() {
        pendingEvents.clear();

        if (audioFile != null) {
            try {
                audioFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String filename = FilePaths.getTempVoicePath(context, account.getTbId(), message);
            File needDeleteFile = new File(filename);
            needDeleteFile.delete();
        }
    }
}
