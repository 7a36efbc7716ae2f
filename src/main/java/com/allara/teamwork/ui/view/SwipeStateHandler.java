package com.allara.teamwork.ui.view;

/**
 * A list item that remembers whether its row is being swiped.
 */
public interface SwipeStateHandler {
    void setSwiping(boolean swiping);

    boolean isSwiping();
}
