package unnamed;

/**
 * Storage row of data outside the conversations, with a description line (such as the action it
 * offers) and its size (-1 while not measured yet).
 */
public class OtherItem extends StorageItem {
    private final String displayName;
    private String description;
    private long size = -1;

    public OtherItem(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
