/*
 * Identifies a conversation by numeric id and group flag. Its mutable last-activity time is left
 * out of equality and hashing, so updating lastTime keeps it findable in hash collections. Hash
 * example: id 5 as a group gives 5 * 31 + 1 = 156.
 */
package unnamed;

import java.util.Date;

public class Conversation {
    private int conversationId;
    private boolean group;
    private Date lastTime;

    public Conversation(int conversationId, boolean group, Date lastTime) {
        this.conversationId = conversationId;
        this.group = group;
        this.lastTime = lastTime;
    }

    public int getConversationId() {
        return conversationId;
    }

    public boolean isGroup() {
        return group;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Conversation that = (Conversation) o;
        if (conversationId != that.conversationId) return false;
        return group == that.group;
    }

    @Override
    public int hashCode() {
        return conversationId * 31 + (group ? 1:0);
    }
}
