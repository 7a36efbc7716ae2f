/*
 * Chat list row holding one mutable creation date, given at construction and replaceable later.
 */
package unnamed;

import java.util.Date;

public class CreatedAtRowData extends ChatRowData {
    private Date date;

    public CreatedAtRowData(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
