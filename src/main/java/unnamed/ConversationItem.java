/*
 * List row wrapping one Conversation, plus an expanded flag and a swipe flag that the
 * SwipeStateHandler methods read and write.
 */
package unnamed;

import com.allara.teamwork.ui.view.SwipeStateHandler;

public class ConversationItem extends ListItem implements SwipeStateHandler {

    private Conversation info;
    private boolean expanded;
    private boolean selected;

    public Conversation getInfo() {
        return info;
    }

    public void setInfo(Conversation info) {
        this.info = info;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }


    /**
     * The swipe state is kept in the selected field, so isSwiping returns whatever setSwiping last
     * stored.
     */
    @Override
    public void setSwiping(boolean swiping) {
        selected = swiping;
    }



    @Override
    public boolean isSwiping() {
        return selected;
    }

}
