/*
 * Chat item carrying a Contact and two independent boolean flags, each a plain field behind a
 * getter and setter.
 */
package unnamed;

public class ChatItemWithFlags extends ChatItem {
    private Contact details;

    private boolean flagOne;
    private boolean flagTwo;

    /**
     * Only details is set here; both flags start false, the default for boolean fields.
     */
    public ChatItemWithFlags(Contact details) {
        this.details = details;
    }

    public Contact getDetails() {
        return details;
    }

    public void setDetails(Contact details) {
        this.details = details;
    }

    public boolean getFlagOne() {
        return flagOne;
    }

    public void setFlagOne(boolean flagOne) {
        this.flagOne = flagOne;
    }

    public boolean getFlagTwo() {
        return flagTwo;
    }

    public void setFlagTwo(boolean flagTwo) {
        this.flagTwo = flagTwo;
    }
}
