package unnamed;

/**
 * Row closing a state section: how many members are left over in it, and the message state (2
 * delivered, 3 read) it belongs to. A negative count means no count is known.
 */
public class StatusItem extends ChatRowData {
    private int count;
    private int type;

    public StatusItem(int count, int type) {
        this.count = count;
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }
}
