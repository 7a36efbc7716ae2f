package unnamed;

/**
 * Section header row with a title and the message state (2 delivered, 3 read) it heads.
 */
public class DateHeaderItem extends ChatRowData {
    private String text;
    private int type;

    public DateHeaderItem(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
