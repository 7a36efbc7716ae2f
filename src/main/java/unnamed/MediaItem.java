/*
 * Adds to the row display flags a selectable flag and a list of ArticleMessage.Button2 entries.
 * The list stays null until setButtons is called.
 */
package unnamed;

import java.util.ArrayList;

public class MediaItem extends ChatRowViewState {
    private boolean selectable;
    private ArrayList<ArticleMessage.Button2> buttons;

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public ArrayList<ArticleMessage.Button2> getButtons() {
        return buttons;
    }

    public void setButtons(ArrayList<ArticleMessage.Button2> buttons) {
        this.buttons = buttons;
    }
}
