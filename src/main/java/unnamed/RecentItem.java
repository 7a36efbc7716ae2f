package unnamed;

/**
 * Storage row of one conversation: its size and message count (-1 while not known yet).
 */
public class RecentItem extends StorageItem {
    private final Conversation conversation;
    private long size = -1;
    private int messageCount = -1;
    private boolean isLast;

    public RecentItem(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean last) {
        isLast = last;
    }
}
