/*
 * Queues message-store work and cloud sync on one single-thread executor, then sends the resulting
 * state changes and acks over the service connection. The submit and handle methods build
 * MessageTask objects that read and write ConversationDatabase. Each task reports back through
 * onTaskCompleted, which queues a follow-up on the same executor to send state-change messages or
 * acks. The handler also passes itself to tasks as the CloudStateListener, so read and delete
 * events come back through onMessagesRead and onMessagesDeleted and go out to the registered
 * listeners. The static mark, recall and delete helpers hold the database updates that the tasks
 * share.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.PushFileMetaData.FileInfo;
import unnamed.ChatMessage.MessageKey;

public class CloudMessageHandler implements TaskListener, CloudStateListener {

    private Context context;
    /**
     * Supplies this user's id as the sender of outgoing state changes, and is handed to the
     * state-change, container and recall tasks.
     */
    private ConnectionProfile account;
    private TeamworkService teamworkService;

    /**
     * Only handed on to MessageSaveTask instances; no method here calls it directly.
     */
    private MessageSendingManager sessionStore;

    /**
     * Queried by the save and read entry points, written by insertPendingMessage in
     * sendStateChange, and passed to every task.
     */
    private ConversationDatabase messageStore;

    /**
     * One worker thread, so tasks, follow-ups and listener notifications run one at a time in
     * submission order. A follow-up queued by onTaskCompleted therefore runs only after the task
     * that queued it has returned.
     */
    private ExecutorService executor;

    /**
     * Copy-on-write, so the notify loops iterate over a snapshot and never throw
     * ConcurrentModificationException while other threads add or remove listeners.
     */
    private CopyOnWriteArrayList<CloudStateListener> listeners;

    @Override
    public void onStateMapUpdated(final HashMap<ChatKey, ArrayList<BigInteger>> stateMap) {
        // Posted to the executor instead of notifying inline, so listener code runs on the
        // handler's worker thread after whatever task is running there.
        executor.submit(new Runnable() {

            @Override
            public void run() {
                notifyStateMap(stateMap);
            }

        });

    }

    /**
     * Reached when a task calls listener2.onMessagesRead, including for received and recalled
     * messages. It is queued the same way as onStateMapUpdated.
     */
    @Override
    public void onMessagesRead(final ChatKey session, final List<ChatMessage> messages) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                notifyMessagesRead(session, messages);

            }

        });

    }

    @Override
    public void onMessagesDeleted(final ChatKey session, final List<ChatMessage> messages) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                notifyMessagesDeleted(session, messages);

            }

        });

    }

    /**
     * A listener already present by equals is skipped, so registering twice does not double its
     * notifications.
     */
    public void addListener(CloudStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CloudStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the caller's thread; the on* callbacks above reach it through the executor instead.
     */
    public void notifyStateMap(HashMap<ChatKey, ArrayList<BigInteger>> stateMap) {
        for (CloudStateListener listener : listeners) {
            listener.onStateMapUpdated(stateMap);
        }
    }

    public void notifyMessagesRead(ChatKey session, List<ChatMessage> messages) {
        for (CloudStateListener listener : listeners) {
            listener.onMessagesRead(session, messages);
        }
    }

    public void notifyMessagesDeleted(ChatKey session, List<ChatMessage> messages) {
        for (CloudStateListener listener : listeners) {
            listener.onMessagesDeleted(session, messages);
        }
    }

    public CloudMessageHandler(Context context,
            ConnectionProfile account,
            TeamworkService teamworkService,
            MessageSendingManager sessionStore,
            ConversationDatabase messageStore) {
        this.context = context;
        this.account = account;
        this.teamworkService = teamworkService;
        this.sessionStore = sessionStore;
        this.messageStore = messageStore;

        executor = Executors.newSingleThreadExecutor();
        listeners = new CopyOnWriteArrayList<CloudStateListener>();
    }

    /**
     * May be replaced or set to null at any time; each send path checks for null and for the
     * connection state before using it.
     */
    public void setTeamworkService(TeamworkService teamworkService) {
        this.teamworkService = teamworkService;
    }

    public Context getContext() {
        return context;
    }

    public ConnectionProfile getAccount() {
        return account;
    }

    /**
     * Queued work still runs, but no new work is accepted: later submit calls on the executor
     * throw RejectedExecutionException.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Messages per state-change message in sendInBatches; for example, 95 messages go out as
     * groups of 40, 40 and 15.
     */
    private static final int DEFAULT_BATCH_SIZE = 40;
    /**
     * Static, so a setBatchSize call changes the value for every handler in the process.
     */
    private static int batchSize = DEFAULT_BATCH_SIZE;

    public static int getBatchSize() {
        return batchSize;
    }

    public static void setBatchSize(int batchSize) {
        CloudMessageHandler.batchSize = batchSize;
    }

    /**
     * When this task completes, onTaskCompleted sends the saved messages in state-5 batches and
     * notifies listeners through onMessagesDeleted.
     */
    public void submitSendTask(ChatKey session, ArrayList<ChatMessage> messages) {
    	MessageSaveTask task = new MessageSaveTask(this, session, messages, sessionStore, messageStore, this);
        executor.submit(task);
    }

    public void handleCloudEvent(Conversation cloudSession) {

        ChatKey chatKey = new ChatKey(cloudSession.getConversationId(), cloudSession.isGroup());
        // The conversation is stored even when it has no messages and the method returns early
        // below.
        messageStore.updateConversation(cloudSession);

        int size = messageStore.countMessages(chatKey);

        // Asking for size entries from offset 0 loads every message counted above; a count of 0
        // gives an empty list, and nothing is queued.
        ArrayList<ChatMessage> messages = messageStore.findRecent(chatKey, 0, size);

        if (messages == null || messages.size() == 0) {
            return;
        }
        MessageTask task = new MessageSaveTask(this, chatKey, messages,
                sessionStore, messageStore, this);
        executor.submit(task);
    }

    public void submitReadForMessage(ChatKey session, ChatMessage message) {

        // Only FriendMessage instances that are still unread are reported; any other type, or an
        // already read message, returns without queuing a task.
        if (!(message instanceof FriendMessage) || ((FriendMessage) message).isRead()) {
            return;
        }

        ArrayList<MessageKey> messageRefs = new ArrayList<MessageKey>();
        messageRefs.add(message.getMessageKey());

        MessageTask task = new CloudMessageReadTask(this, session, messageRefs, messageStore, this);
        executor.submit(task);
    }

    public void submitReadTask(ChatKey session, ArrayList<ChatMessage> messages) {
        ArrayList<MessageKey> messageRefs = new ArrayList<MessageKey>();
        for (ChatMessage message : messages) {
            // Applies the same filter as submitReadForMessage to each message in the list.
            if (!(message instanceof FriendMessage) || ((FriendMessage) message).isRead()) {
                continue;
            }
            messageRefs.add(message.getMessageKey());
        }

        // An empty list still queues a task: markRead returns false for empty refs, the task
        // reports failure, and no state change is sent.
        MessageTask task = new CloudMessageReadTask(this, session, messageRefs, messageStore, this);
        executor.submit(task);
    }

    /**
     * Unlike submitReadTask, the loop below does not filter: every unread non-voice message the
     * store returns for the chat is passed on.
     */
    public void submitReadForSession(ChatKey chatKey) {

        ArrayList<ChatMessage> messages = messageStore.findUnreadNonVoice(chatKey);

        if (messages == null || messages.size() == 0) {
            return;
        }

        ArrayList<MessageKey> messageRefs = new ArrayList<MessageKey>();
        for (ChatMessage message : messages) {
            messageRefs.add(message.getMessageKey());
        }

        MessageTask task = new CloudMessageReadTask(this, chatKey, messageRefs, messageStore, this);
        executor.submit(task);
    }

    // STATE CHANGE

    public void handleStateChangeMessage(SocketMessage message) {

        // Only an ExtendedMessage has the extra payload that the task parses; any other socket
        // message is dropped without an ack.
        if (!(message instanceof ExtendedMessage)) {
            return;
        }
        ExtendedMessage stateChange = (ExtendedMessage) message;

        // The handler is passed twice: as TaskListener for the ack follow-up and as
        // CloudStateListener for read and delete notifications.
        CloudStateChangeTask task = new CloudStateChangeTask(this, account, stateChange,
                messageStore, this, this);
        executor.submit(task);
    }

    // CONTAINER CHANGE

    public void handleContainerChangeMessage(SocketMessage message) {

        if (!(message instanceof ExtendedMessage)) {
            return;
        }
        ExtendedMessage container = (ExtendedMessage) message;

        // Same shape as the state-change path; on completion onTaskCompleted replies with
        // toContainerAck.
        CloudContainerImportTask task = new CloudContainerImportTask(this, account, container,
                messageStore, this, this);
        executor.submit(task);
    }


    // RECALL
    public void submitRecallTask(ChatKey session, MessageKey messageRef, String action) {
        // CloudMessageRecallTask acts only when action equals "delete"; any other action ends
        // without a callback.
        MessageTask task = new CloudMessageRecallTask(account, session, messageRef, action,
                messageStore, this, this, this);
        executor.submit(task);
    }


    // END RECALL


    @Override
    public void onTaskCompleted(final MessageTask task) {
        // Queued instead of handled inline because this is called from inside the running task.
        // The follow-up runs after that task returns, which keeps every send on the one worker
        // thread.
        executor.submit(new Runnable() {

            @Override
            public void run() {
                // The state numbers sent below match the "n" values that CloudStateChangeTask
                // dispatches on: 3 goes to markRead, 4 to recallMessages and 5 to deleteMessages.
                if (task instanceof MessageSaveTask) {

                    ChatKey session = ((MessageSaveTask) task).getChatKey();
                    ArrayList<ChatMessage> messages = ((MessageSaveTask) task).getMessages();

                    if (messages.size() > 0) {
                        // Saved messages are announced in groups of 40 with target state 5, and
                        // the local listeners are then told through onMessagesDeleted.
                        sendInBatches(session, messages, 5);
                        notifyMessagesDeleted(session, messages);
                    }

                } else if (task instanceof CloudMessageReadTask) {

                    ChatKey session = ((CloudMessageReadTask) task).getSession();
                    ArrayList<ChatMessage> messages = ((CloudMessageReadTask) task).getMessages();
                    // markedMessages is fetched again only after markRead returned true, while
                    // messages is the lookup made before marking.
                    ArrayList<ChatMessage> markedMessages = ((CloudMessageReadTask) task).getMarkedMessages();

                    // State 3 is sent only when markRead succeeded and found messages; for
                    // example, 2 found and marked messages give one state change with 2 entries.
                    if (messages.size() > 0 && markedMessages.size() > 0) {

                        sendInBatches(session, messages, 3);
                    }


                    if (markedMessages.size() > 0) {
                        notifyMessagesRead(session, markedMessages);
                    }

                } else if (task instanceof CloudMessageRecallTask) {

                    // Only the delete action gets a follow-up: a single state change with state 4
                    // covers every recalled message, without batching.
                    if (((CloudMessageRecallTask) task).getAction().equals("delete")) {

                        ArrayList<ChatMessage> messages = ((CloudMessageRecallTask) task).getMessages();
                        ChatKey session = ((CloudMessageRecallTask) task).getSession();

                        sendStateChange(session, messages, 4);
                    }

                } else if (task instanceof CloudStateChangeTask) {
                    // Acks go out only for state changes that the task finished. Its early returns
                    // never call onTaskCompleted, so those messages get no ack.
                    sendStateChangeAck(((CloudStateChangeTask) task).getStateChange());

                } else if (task instanceof CloudContainerImportTask) {
                    sendContainerChangeAck(((CloudContainerImportTask) task).getContainer());
                }

            }

        });
    }

    @Override
    public void onTaskFailed(final MessageTask task) {

    }

    /**
     * Sends one state change per run of DEFAULT_BATCH_SIZE messages. The check after the loop
     * sends the trailing partial group, and an empty list sends nothing.
     */
    private void sendInBatches(ChatKey session, ArrayList<ChatMessage> messages, int state) {

        ArrayList<ChatMessage> batch = new ArrayList<ChatMessage>();
        int count = 0;
        for (ChatMessage message : messages) {
            batch.add(message);
            count++;
            if (count == DEFAULT_BATCH_SIZE) {
                sendStateChange(session, batch, state);
                batch = new ArrayList<ChatMessage>();
                count = 0;
            }
        }

        if (batch.size() > 0) {
            sendStateChange(session, batch, state);
        }
    }

    private void sendStateChange(ChatKey session, ArrayList<ChatMessage> messages, int state) {

        // Each message maps to a pair of its current version from MessageVersionResolver and the
        // requested state; messages that are equal as keys collapse into one entry.
        HashMap<ChatMessage, Pair<Integer, Integer>> stateMap = new HashMap<ChatMessage, Pair<Integer, Integer>>();

        String log = "";

        for (ChatMessage message : messages) {
            int status = MessageVersionResolver.resolveVersion(message);
            stateMap.put(message, Pair.create(status, state));
            // Each log line reads "messageId: old -> new", and the text is written only if the
            // message is actually sent.
            log += message.getMessageId() + ": " + status + " -> " + state + "\n";
        }

        boolean isGroup = session.isGroup();
        // A fresh local id for each state change, which buildStateChange stores as the message's
        // page count.
        int localId = LocalMessageCounter.nextLocalId(context);
        int from = account.getTbId();
        int to = session.getId();
        // The persist flag is true only when a service exists and its connection is not
        // reconnecting. A null connection gives false.
        boolean shouldBulk = teamworkService != null && teamworkService.getConnection() != null
                && !teamworkService.getConnection().isReconnecting();
        // buildStateChange turns the persist flag into status 57 when true and 58 when false.
        ExtendedMessage stateChange = CloudStateChangeUtil.buildStateChange(
                isGroup, localId, from, to, shouldBulk, stateMap);

        // Sent only while connected. A connection that is neither connected nor reconnecting
        // yields a persist-flagged message that is stored but not sent.
        if (teamworkService != null && teamworkService.getConnection() != null && teamworkService.getConnection().isConnected()) {
            teamworkService.getConnection().sendMessage(stateChange);
            DebugLog.logInfo("CloudMessageHandler", "Cloud Message State Change send: "
                    + stateChange.getId() + "/"
                    + stateChange.getSessionId() + "/"
                    + (stateChange.getSerialNumber() != null ? stateChange.getSerialNumber()
                    .toString() : 0) + "/" + stateChange.getPageCount());

            DebugLog.logInfo("CloudMessageHandler", "CloudStateChangeMap: \n" + log);
        }
        // Stored as pending whether or not it was sent, so a state change built while offline
        // still leaves a record.
        messageStore.insertPendingMessage(stateChange);
    }

    /**
     * Unlike sendStateChange, acks are never stored; without a connection the ack is only logged
     * as failed.
     */
    private void sendStateChangeAck(ExtendedMessage stateChange) {

        if (teamworkService != null && teamworkService.getConnection() != null && teamworkService.getConnection().isConnected()) {
            SocketMessage ack = CloudStateChangeUtil.toStateChangeReply(stateChange);
            teamworkService.getConnection().sendMessage(ack);
            DebugLog.logInfo("CloudMessageHandler", "Cloud Message State Change ack send: "
                    + ack.getId() + "/"
                    + ack.getSessionId() + "/"
                    + (ack.getSerialNumber() != null ? ack.getSerialNumber().toString() : 0) + "/" + ack.getPageCount());

        } else {
            DebugLog.logWarning("CloudMessageHandler", "Cloud Message State Change ack send fail.");
        }
    }

    /**
     * Same connection check as the state-change ack; only the copied header and a status go back.
     */
    private void sendContainerChangeAck(ExtendedMessage container) {

        if (teamworkService != null && teamworkService.getConnection() != null && teamworkService.getConnection().isConnected()) {
            SocketMessage ack = CloudStateChangeUtil.toContainerAck(container);
            teamworkService.getConnection().sendMessage(ack);
            DebugLog.logInfo("CloudMessageHandler", "Cloud Message Container ack send: "
                    + ack.getId() + "/"
                    + ack.getSessionId() + "/"
                    + (ack.getSerialNumber() != null ? ack.getSerialNumber().toString() : 0) + "/" + ack.getPageCount());

        } else {
            DebugLog.logWarning("CloudMessageHandler", "Cloud Message Container ack send fail.");
        }
    }

    // Static methods to handle database persistance

    public static boolean markReceived(ChatKey session, List<MessageKey> messageRefs,
            ConversationDatabase messageStore) {
        // Returns false for null or empty refs, or when the store finds no messages; otherwise
        // returns the result of updateMessages.
        if (messageRefs == null || messageRefs.size() == 0) {
            return false;
        }

        ArrayList<ChatMessage> messages = messageStore.findMessages(session, messageRefs);

        if (messages == null || messages.size() == 0) {
            return false;
        }

        for (ChatMessage message : messages) {

            // Only an OutgoingMessage gets its read flag set; other types are passed to
            // updateMessages unchanged.
            if (message instanceof OutgoingMessage) {
                ((OutgoingMessage) message).setRead(true);
            }
        }

        return messageStore.updateMessages(session, messages);
    }

    /**
     * Any message that is not a FriendMessage is cast to OutgoingMessage, so another ChatMessage
     * subtype would throw ClassCastException here.
     */
    public static boolean markRead(ChatKey session, List<MessageKey> messageRefs, ConversationDatabase messageStore) {
        if (messageRefs == null || messageRefs.size() == 0) {
            return false;
        }

        ArrayList<ChatMessage> messages = messageStore.findMessages(session, messageRefs);

        if (messages == null || messages.size() == 0) {
            return false;
        }

        for (ChatMessage message : messages) {

            if (message instanceof FriendMessage) {
                ((FriendMessage) message).setRead(true);
            } else {
                ((OutgoingMessage) message).setRead(true);
            }
        }

        return messageStore.updateMessages(session, messages);
    }



    /**
     * Deletes each message's local files, sets status 6 on every message and writes them back. The
     * files are removed before the store update, so a false return still leaves them deleted.
     */
    public static boolean recallMessages(Context context, ConnectionProfile account, ChatKey session, List<MessageKey> messageRefs, ConversationDatabase messageStore) {

        if (messageRefs == null || messageRefs.size() == 0) {
            return false;
        }

        ArrayList<ChatMessage> messages = messageStore.findMessages(session, messageRefs);
        deleteMessageFiles(context, account.getTbId(), messages);

        for (ChatMessage message : messages) {
            message.setStatus(6);
        }

        return messageStore.updateMessages(session, messages);
    }

    /**
     * The reverse order of recallMessages: rows are removed first, and files are deleted only when
     * the store reports removal, so a failed delete keeps both.
     */
    public static boolean deleteMessages(Context context, ConnectionProfile account, ChatKey session, List<MessageKey> messageRefs, ConversationDatabase messageStore) {

        if (messageRefs == null || messageRefs.size() == 0) {
            return false;
        }

        ArrayList<ChatMessage> messages = messageStore.findMessages(session, messageRefs);
        boolean removed = messageStore.deleteMessages(session, messages);

        if (removed) {
            deleteMessageFiles(context, account.getTbId(), messages);
        }

        return removed;
    }

    /**
     * Chooses file paths by content type. The reply image path after the switch is deleted for
     * every message, including content types with no case.
     */
    private static void deleteMessageFiles(Context context, int tbId, ArrayList<ChatMessage> messages) {

        for (ChatMessage message : messages) {

            switch (message.getContentType()) {

                case 3:
                    // The part index i is part of each path, so the n-th part of a message maps to
                    // the n-th stored file.
                    ArrayList<FileInfo> parts = ((PushFileMetaData) message.getContent()).getFiles();
                    for (int i = 0; i < parts.size(); i++) {
                        FileInfo part = parts.get(i);
                        // Matches on the MIME type prefix. Image and video parts remove the main
                        // file plus its preview or thumbnail, text/vcard removes the card and its
                        // thumbnail, and anything else removes one file named with the part's
                        // extension.
                        if (part.getContentType().startsWith("image")) {

                            String imagePath = FilePaths.getImagePath(context, tbId, message, i);
                            FileUtil.deleteFile(new File(imagePath));
                            String previewPath = FilePaths.getImagePreviewPath(context, tbId, message, i);
                            FileUtil.deleteFile(new File(previewPath));

                        } else if (part.getContentType().startsWith("video")) {

                            String videoPath = FilePaths.getVideoPath(context, tbId, message, i);
                            FileUtil.deleteFile(new File(videoPath));
                            String thumbPath = FilePaths.getVideoThumbnailPath(context, tbId, message, i);
                            FileUtil.deleteFile(new File(thumbPath));

                        } else if (part.getContentType().startsWith("text/vcard")) {

                            String contactPath = FilePaths.getContactCardPath(context, tbId, message, i);
                            FileUtil.deleteFile(new File(contactPath));
                            String thumbPath = FilePaths.getContactThumbnailPath(context, tbId, message, i);
                            FileUtil.deleteFile(new File(thumbPath));

                        } else {

                            String filePath = FilePaths.getFilePath(context, tbId, message, part.getFileExtension(), i);
                            FileUtil.deleteFile(new File(filePath));
                        }
                    }
                    break;

                case 2:
                    String voicePath = FilePaths.getVoicePath(context, tbId, message);
                    FileUtil.deleteFile(new File(voicePath));
                    break;

                case 6:
                    String previewPath = FilePaths.getLocationPreviewPath(context, tbId, message);
                    FileUtil.deleteFile(new File(previewPath));
                    break;

                case 7:

                    // previewPath is the variable declared under case 6. A switch block shares one
                    // scope, so this assignment compiles only while that declaration stays earlier
                    // in the block.
                    previewPath = FilePaths.getBlastPreviewPath(context, tbId, message);
                    FileUtil.deleteFile(new File(previewPath));

                    String url = ((ArticleMessage) message.getContent()).getAttachmentUrl();
                    if (!TextUtils.isEmpty(url)) {
                        // The extension is taken from the URL and falls back to "file" when none
                        // is found; for example, a URL ending in report.pdf gives pdf.
                        String filetype = MimeTypeMap.getFileExtensionFromUrl(url);
                        if (TextUtils.isEmpty(filetype)) {
                            filetype = "file";
                        }
                        String filePath = FilePaths.getBlastAttachmentPath(context, tbId, message, filetype);
                        FileUtil.deleteFile(new File(filePath));
                    }
                    break;
            }

            String replyPath = FilePaths.getReplyImagePath(context, tbId, message);
            FileUtil.deleteFile(new File(replyPath));
        }

    }

}
