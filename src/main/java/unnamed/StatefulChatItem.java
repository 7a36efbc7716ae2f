/*
 * Chat item carrying a CustomField state and five independent boolean flags; each is a plain field
 * behind a getter and setter, with no validation and no link between them.
 */
package unnamed;

public class StatefulChatItem extends ChatItem {
    private CustomField state;

    private boolean flagOne;
    private boolean flagTwo;
    private boolean flagThree;
    private boolean flagFour;
    private boolean flagFive;

    /**
     * Only the state is set here; all five flags start false, the default for boolean fields.
     */
    public StatefulChatItem(CustomField state) {
        this.state = state;
    }

    public CustomField getState() {
        return state;
    }

    /**
     * Stores the given value as is, including null.
     */
    public void setState(CustomField state) {
        this.state = state;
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

    public boolean getFlagThree() {
        return flagThree;
    }

    public void setFlagThree(boolean flagThree) {
        this.flagThree = flagThree;
    }

    public boolean getFlagFive() {
        return flagFive;
    }

    public void setFlagFive(boolean flagFive) {
        this.flagFive = flagFive;
    }

    public boolean getFlagFour() {
        return flagFour;
    }

    public void setFlagFour(boolean flagFour) {
        this.flagFour = flagFour;
    }
}
