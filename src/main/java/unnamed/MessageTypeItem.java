package unnamed;

/**
 * Storage row of one kind of message in a conversation: its folder, size and message count (-1
 * while not known yet), and whether it is selected for deleting.
 */
public class MessageTypeItem extends StorageItem {
    public static final int Text = 1;
    public static final int Location = 2;
    public static final int Image = 3;
    public static final int Video = 4;
    public static final int OtherFiles = 5;
    public static final int Contact = 6;
    public static final int Sticker = 7;
    public static final int GoodArticle = 8;
    public static final int BadArticle = 9;
    public static final int Audio = 10;
    public static final int GIF = 11;

    private final int type;
    private final String displayName;
    private String path;
    private long size = -1;
    private int messageCount = -1;
    private boolean selected;

    public MessageTypeItem(int type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
