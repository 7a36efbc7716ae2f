/*
 * Runs the removal of a batch of messages from one chat as a task. run collects their keys and
 * asks CloudMessageHandler.deleteMessages to delete them through the database. Only on success
 * does it cancel them in the sending manager and report completion; a failed delete reports
 * failure and leaves the sending manager untouched. The listener may be null.
 */
package unnamed;

import java.util.ArrayList;

public class MessageSaveTask extends MessageTask {
    private ChatKey chatKey;
    private ArrayList<ChatMessage> messages;
    private MessageSendingManager messageStore;
    private ConversationDatabase database;

    public ArrayList<ChatMessage> getMessages() {
        return messages;
    }

    public ChatKey getChatKey() {
        return chatKey;
    }

    public MessageSaveTask(CloudMessageHandler messageManager, ChatKey chatKey, ArrayList<ChatMessage> messages,
                           MessageSendingManager messageStore, ConversationDatabase database, TaskListener listener) {

        super(messageManager, listener);

        this.chatKey = chatKey;
        this.messages = messages;
        this.messageStore = messageStore;
        this.database = database;
    }

    @Override
    public void run() {
        // Passes keys rather than ids, so unsent messages can still be matched by their sequence.
        ArrayList<ChatMessage.MessageKey> messageIds = new ArrayList<>();
        for (ChatMessage message : messages) {
            messageIds.add(message.getMessageKey());
        }

        if (CloudMessageHandler.deleteMessages(messageManager.getContext(), messageManager.getAccount(), chatKey, messageIds, database)) {
            messageStore.cancelMessages(chatKey, messages);

            if (listener != null)
                listener.onTaskCompleted(this);
        }
        else {
            if (listener != null)
                listener.onTaskFailed(this);
        }
    }
}
