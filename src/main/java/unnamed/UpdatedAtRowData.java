/*
 * Chat list row holding one mutable update date, given at construction and replaceable later.
 */
package unnamed;

import java.util.Date;

public class UpdatedAtRowData extends ChatRowData {
    private Date date;

    public UpdatedAtRowData(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
