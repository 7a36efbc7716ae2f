/*
 * Reassembles a voice message that arrives as numbered chunks and saves it as one audio file.
 * Callers queue chunks with addTask, which also refreshes the idle clock, and each run drains the
 * queue into taskMap keyed by sort key. Chunk 1 creates the stored message with status 3, or moves
 * an existing one from 0 to 3. A status 56 chunk sets how many chunks to expect. Once that many
 * distinct keys are held, the frames are written to the final voice path and the message is set to
 * status 1. The idle timer cancels the task when chunks stop, and failTask deletes the message.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceMessageReceiver extends SocketMessageTask {
    private MessageStateManager persister;
    private ChatKey streamKey;
    private ChatMessage currentMessage;
    /**
     * Chunks received so far, keyed by sort key. A repeated key replaces the earlier chunk, so
     * duplicates never count twice toward endSequence.
     */
    private HashMap<Integer, SocketMessage> taskMap = new HashMap<>();
    /**
     * Zero until a status 56 chunk arrives, which blocks completion until then. After that it
     * holds that chunk's sort key, used as the expected chunk count.
     */
    private int endSequence;
    /**
     * True when the stored message had status 5 at chunk 1. It skips the persister call and picks
     * status 4 instead of 0 if saving fails.
     */
    private boolean alreadyFailed;
    private Timer idleTimer;
    /**
     * Starts at construction, so the idle clock runs even before the first chunk arrives.
     */
    private long lastActivityTime = System.currentTimeMillis();
    /**
     * Set when all chunks are in, or by failTask. run clears it again after acting on it, so a
     * later run does not save a second time.
     */
    private AtomicBoolean finished = new AtomicBoolean();
    /**
     * Set only by failTask. It keeps run from saving after a failure even when every chunk has
     * arrived.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Copy-on-write, so addTask can add from another thread while run iterates, and run can remove
     * chunks inside its own loop. Chunks added during a loop wait for the next run.
     */
    private CopyOnWriteArrayList<SocketMessage> pendingTasks = new CopyOnWriteArrayList<>();

    public VoiceMessageReceiver(Context context, ConnectionProfile session, TeamworkService service, ConversationDatabase store, MessageStateManager persister, MessageTaskListener listener, MessageDeliveryListener stateListener) {
        super(context, session, service, store, listener, stateListener);

        this.persister = persister;
    }

    public ChatMessage getCurrentMessage() {
        return currentMessage;
    }

    /**
     * Replaces any running timer. With delay 0 and period T = UiTimings.LONG_TIMEOUT_MS, checks
     * fall at 0, T, 2T, and so on. A check fires only when more than T has passed since the last
     * addTask. For example, a chunk at 0.5T is timed out at the 2T check.
     */
    public void startIdleTimer() {
        stopIdleTimer();
        idleTimer = new Timer();
        idleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (finished.get()) {
                    return;
                }

                if (System.currentTimeMillis() - lastActivityTime > UiTimings.LONG_TIMEOUT_MS) {
                    onIdleTimeout();
                }
            }
        }, 0, UiTimings.LONG_TIMEOUT_MS);
    }

    public void stopIdleTimer() {
        if (idleTimer == null) {
            return;
        }

        idleTimer.cancel();
        idleTimer = null;
    }

    /**
     * Does nothing once finished is set. Otherwise it reports cancelled to the listener and does
     * not stop the timer itself.
     */
    public void onIdleTimeout() {
        synchronized (this) {
            synchronized (this) {
                if (finished.get()) {
                    //This task already done
                    return;
                }
            }

            if (listener != null) {
                listener.onTaskCancelled(this);
            }
        }
    }

    @Override
    public void run() {
        // Iterates a snapshot of the queue and removes each chunk once it is filed, so a chunk is
        // handled only once even if run is called again.
        for (SocketMessage task : pendingTasks) {
            // Only chunk 1 builds the message and decides whether it is new or already stored.
            if (task.getSortKey() == 1 && task instanceof ExtendedMessage) {
                // A chunk whose id matches the session's getTbId() goes through buildMessage; any
                // other goes through buildStateMessage, as in SingleMessageReceiver.
                if (task.getId() == session.getTbId()) {
                    message = buildMessage((ExtendedMessage) task);
                } else {
                    message = buildStateMessage((ExtendedMessage) task);
                }

                // Status 55 on chunk 1 keeps that chunk's getCreatedAt() time. The same status is
                // the flag passed to onMessageDelivered and, at the end, to onMessageAcknowledged.
                if (task.getStatus() == 55) {
                    message.setTimestamp(task.getCreatedAt());
                } else {
                    message.setTimestamp(new Date());
                }

                streamKey = new ChatKey(message.getLocalId(), message.isPinned());
                currentMessage = sender.findMessage(streamKey.getId(), streamKey.isGroup(), message.getMessageId());
                if (currentMessage != null) {
                    // Status 5 leaves the stored message untouched here. Status 0 moves to 3, with
                    // read cleared for a FriendMessage, and the delivered callback fires only if
                    // the update succeeds.
                    alreadyFailed = currentMessage.getStatus() == 5;
                    if (currentMessage.getStatus() != 5) {
                        if (currentMessage.getStatus() == 0) {
                            currentMessage.setStatus(3);
                            if (currentMessage instanceof FriendMessage) {
                                ((FriendMessage)currentMessage).setRead(false);
                            }

                            if (sender.updateMessage(streamKey, currentMessage)) {
                                stateListener.onMessageDelivered(streamKey, currentMessage, task.getStatus() == 55);
                            }
                        }
                    }
                } else {
                    // A new message is inserted straight at status 3 and reported delivered if the
                    // insert succeeds.
                    message.setStatus(3);
                    if (sender.insertMessage(streamKey, message)) {
                        stateListener.onMessageDelivered(streamKey, message, task.getStatus() == 55);
                    }
                }

                // The freshly built message goes to the persister even when a stored one was
                // found.
                if (!alreadyFailed) {
                    persister.onMessageCompleted(streamKey, message);
                }
            }

            taskMap.put(task.getSortKey(), task);
            pendingTasks.remove(task);

            // Status 56 marks the last chunk, and its sort key is taken as the total: a last chunk
            // with key 5 means keys 1 to 5 must all be present.
            if (task.getStatus() == 56) {
                endSequence = task.getSortKey();
                DebugLog.info("Voice", "Task runnable: end flag -> " + endSequence + "/" + taskMap.size());
            }

            // Counts distinct keys, not the highest key seen. With endSequence 5 and keys 1, 2, 3
            // and 5 held, the task still waits for key 4.
            if (endSequence > 0 && taskMap.size() == endSequence) {
                finished.set(true);
                stopIdleTimer();
                DebugLog.info("Voice", "Task runnable: finished");
            }
        }

        // Acts once: finished is cleared before saving, and an earlier failTask blocks this step
        // through cancelled.
        if (finished.get() && !cancelled.get()) {
            finished.set(false);

            // message and streamKey are set only by chunk 1, so finishing without it ends in
            // cancel.
            if (message == null || streamKey == null) {
                if (listener != null) {
                    listener.onTaskCancelled(this);
                }

                DebugLog.e("MessageReceivingHandler", "Streaming message receive error: chatMessage/chatSession == null when finished");
                return;
            }

            if (message.getContentType() != 2) {
                if (listener != null) {
                    listener.onTaskCancelled(this);
                }

                DebugLog.e("MessageReceivingHandler", "Streaming message receive error: stream message with data type != Voice");
                return;
            }

            DebugLog.info("Voice", "Task runnable: finished run");
            if (message.getContentType() == 2) {
                // The session's getTbId() is used as the account, and the file goes to the final
                // voice path keyed by message id.
                Pair<File, Integer> result = saveAudioFile(context, session.getTbId(), message, taskMap);
                File audioFile = result != null ? result.first : null;
                if (currentMessage != null) {
                    // A failed save puts the stored message back to 0, or to 4 if it had status 5
                    // at chunk 1, and cancels the task.
                    if (result == null || audioFile == null || !audioFile.exists()) {
                        if (alreadyFailed) {
                            currentMessage.setStatus(4);
                        } else {
                            currentMessage.setStatus(0);
                        }
                        sender.updateMessage(streamKey, currentMessage);

                        if (listener != null) {
                            listener.onTaskCancelled(this);
                        }

                        return;
                    }

                    int voiceLength = result.second;
                    AudioPayload voiceBody = (AudioPayload) message.getContent();
                    // Both values come from the frame count. 50 frames give a duration of
                    // ceil(50*60/1000f) = 3 and 50*960 = 48000 samples; 51 frames give ceil(3.06)
                    // = 4.
                    voiceBody.setDuration((int) Math.ceil(voiceLength * 60 / (float) 1000));
                    voiceBody.setNumSamples(voiceLength * 960);
                    currentMessage.setContent(voiceBody);
                    currentMessage.setStatus(1);
                    sender.updateMessage(streamKey, currentMessage);

                    // taskMap.get(1) is present here because message was set by chunk 1, which is
                    // always filed under key 1.
                    stateListener.onMessageAcknowledged(streamKey, currentMessage, taskMap.get(1).getStatus() == 55);
                } else {
                    // New-message path: the message inserted at status 3 goes back to 0 when the
                    // save fails.
                    if (result == null || audioFile == null || !audioFile.exists()) {
                        message.setStatus(0);
                        sender.updateMessage(streamKey, message);

                        if (listener != null) {
                            listener.onTaskCancelled(this);
                        }

                        return;
                    }

                    int voiceLength = result.second;
                    AudioPayload voiceBody = (AudioPayload) message.getContent();
                    voiceBody.setDuration((int) Math.ceil(voiceLength * 60 / (float) 1000));
                    voiceBody.setNumSamples(voiceLength * 960);
                    message.setStatus(1);
                    sender.updateMessage(streamKey, message);

                    stateListener.onMessageAcknowledged(streamKey, message, taskMap.get(1).getStatus() == 55);
                }
            }

            if (listener != null) {
                listener.onTaskDone(this);
            }
        }
    }

    /**
     * Only queues the chunk and refreshes the idle clock; processing waits for the next run.
     */
    public void addTask(SocketMessage task) {
        lastActivityTime = System.currentTimeMillis();
        pendingTasks.add(task);
    }

    /**
     * Sets finished and cancelled so neither the timer nor a later run acts, then removes and
     * reports the message that chunk 1 set up.
     */
    public void failTask() {
        finished.set(true);
        cancelled.set(true);
        stopIdleTimer();
        sender.deleteMessage(streamKey, message);
        stateListener.onMessageSendResult(streamKey, message);
        DebugLog.info("Voice", "Task fail");
    }

    /**
     * Sorts chunks in their natural order and skips the one whose sort key equals the chunk count.
     * With keys 1 to n, that is key n, so with 5 chunks key 5 adds no audio.
     */
    private Pair<File, Integer> saveAudioFile(Context context, int session, ChatMessage chatMessage, Map<Integer, SocketMessage> taskMap) {
        List<SocketMessage> taskList = new ArrayList<>(taskMap.values());
        Collections.sort(taskList);
        ArrayList<byte[]> messageData = new ArrayList<>();
        for (SocketMessage task : taskList) {
            if (task.getSortKey() == taskList.size() || !(task instanceof ExtendedMessage)) {
                continue;
            }

            byte[] data = ((ExtendedMessage) task).getContent();
            if (data != null) {
                // Each frame is a 17-byte header followed by its payload
                int readIndex = 0;
                // Content of 17 bytes or fewer yields no frames, and a trailing piece shorter than
                // a header is dropped.
                while (readIndex < data.length && data.length > 17) {
                    if (data.length - readIndex < 17) {
                        break;
                    }
                    byte[] headerData = new byte[17];
                    System.arraycopy(data, readIndex, headerData, 0, headerData.length);
                    readIndex += headerData.length;
                    // If Packet.fromBytes returns null, those 17 bytes are skipped and parsing
                    // continues at the next offset.
                    Packet packet = Packet.fromBytes(headerData);
                    if (packet != null) {
                        // getFlags() is read as the payload length. A negative value, or one past
                        // the remaining bytes, ends this chunk's parsing and keeps arraycopy in
                        // bounds. For example, 100 bytes with one 40-byte payload leave readIndex
                        // at 57, and the other 43 bytes are tried as a further frame.
                        long payloadLength = packet.getFlags();
                        if (payloadLength < 0 || payloadLength > data.length - readIndex) {
                            break;
                        }
                        byte[] audio = new byte[(int) payloadLength];
                        System.arraycopy(data, readIndex, audio, 0, audio.length);
                        packet.setPayload(audio);
                        readIndex += audio.length;
                        // Each frame is kept as re-serialized by packet.toBytes(), with its
                        // payload attached, not as the raw input bytes.
                        messageData.add(packet.toBytes());
                    }
                }
            }
        }

        // This only logs. An empty list still writes an empty file and returns a count of 0, which
        // run handles as a successful save.
        if (messageData.size() == 0) {
            DebugLog.e("MessageReceivingHandler", "Save audio error: audioData size == 0");
        }

        try {
            // The returned count is the number of frames written, which run turns into duration
            // and sample count.
            int voiceLength = messageData.size();
            String audioPath = FilePaths.getFinalVoicePath(context, session, chatMessage);
            File file = new File(audioPath);
            // FileOutputStream replaces any existing file at this path.
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            for (byte[] packet : messageData) {
                os.write(packet);
            }
            os.flush();
            os.close();
            return Pair.create(file, voiceLength);

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("MessageReceivingHandler", "Save audio file error: save audio file exception");
        }
        return null;
    }
}
