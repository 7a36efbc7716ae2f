/*
 * Row carrying an unread count. When buildHeaders finds one after index 0, it places the this-week
 * header at its index. ItemType holds three int constants, 0 to 2.
 */
package unnamed;

public class PlaceholderItem extends ListItem {
    
    private int unreadCount;

    public PlaceholderItem(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public class ItemType {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_PARTIAL = 1;
        public static final int TYPE_FULL = 2;
    }
}
