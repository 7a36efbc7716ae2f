/*
 * Titled row holding a list of tag strings; getTags returns that same list, not a copy.
 */
package unnamed;

import java.util.ArrayList;

public class TagListItem extends TitledItem {
    private ArrayList<String> tags;

    public TagListItem(String titled, ArrayList<String> tags) {
        super(titled);
        this.tags = tags;
    }

    public ArrayList<String> getTags() {
        return tags;
    }
}
