/*
 * Chat list row holding a Contact in its chatMessage field, a selected flag and a time; all three
 * are plain mutable fields, with time null until setTime is called.
 */
package unnamed;

import java.util.Date;

public class ChatMessageRowData extends ChatRowData {
    private Contact chatMessage;
    private boolean selected;
    private Date time;

    public ChatMessageRowData(Contact chatMessage) {
        this.chatMessage = chatMessage;
    }

    public Contact getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(Contact chatMessage) {
        this.chatMessage = chatMessage;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
