package unnamed;

/**
 * Storage row of the signed-in user: the user and the size of everything stored for the account
 * (-1 while not measured yet).
 */
public class StorageHeaderItem extends StorageItem {
    private final User user;
    private long size = -1;

    public StorageHeaderItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
