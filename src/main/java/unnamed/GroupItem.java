/*
 * Wraps a Group for a list that can be filtered and selected, adding its own tags and a selected
 * flag. Filtering checks the group name first and then the tags, comparing both in lowercase under
 * the default locale. The natural order is by group name.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GroupItem implements FilterableItem, Selectable, Comparable {
    private Group group;
    private ArrayList<String> tags;
    private boolean selected;

    public GroupItem(Group group) {
        this.group = group;
        this.tags = new ArrayList<>();
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public boolean matchesFilter(String filter) {
        boolean matched = false;

        if (!TextUtils.isEmpty(filter)) {
            String value = group.getName();

            if (!TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                matched = true;
            } else {
                for (String tag : tags) {
                    if (tag.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                        matched = true;
                        break;
                    }
                }
            }
        }

        return matched;
    }

    @Override
    public void addTag(String tag) {
        if (!TextUtils.isEmpty(tag) && !tags.contains(tag)) {
            tags.add(tag);
        }
    }

    @Override
    public void removeTag(String tag) {
        tags.remove(tag);
    }

    @Override
    public int compareTo(Object another) {
        return compareByTitle((GroupItem) another);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Case-sensitive, unlike the sort in ContactListFactory, so "beta" comes after "Zeta".
     * compareTo casts its argument, so comparing with another item type throws ClassCastException.
     */
    public int compareByTitle(GroupItem another) {
        return this.getGroup().getName().compareTo(another.getGroup().getName());
    }
}
