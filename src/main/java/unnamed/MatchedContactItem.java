/*
 * Wraps a contact together with the custom fields whose values matched a field type, for a list
 * that can be filtered and selected. Filtering checks the display name and then each matched
 * field's value. Tag calls do nothing, so tags never affect matching. The natural order is by
 * display name, with case counted.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MatchedContactItem implements FilterableItem, Selectable, Comparable {
    private Contact contact;
    private ArrayList<CustomField> matchedFields;
    private boolean selected;

    public MatchedContactItem(Contact contact, ArrayList<CustomField> matchedFields) {
        this.contact = contact;
        this.matchedFields = matchedFields;
    }

    public Contact getContact() {
        return contact;
    }

    public ArrayList<CustomField> getMatchedFields() {
        return matchedFields;
    }

    @Override
    public boolean matchesFilter(String filter) {
        boolean matched = false;

        String name = contact.getDisplayName();

        if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
            matched = true;
        } else {
            for (CustomField field : matchedFields) {
                // Every value checked here is non-empty when the item comes from
                // listUsersWithField.
                if (field.getValue().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                    matched = true;
                    break;
                }
            }
        }

        return matched;
    }

    @Override
    public int compareTo(Object another) {
        return compareByTitle((MatchedContactItem) another);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int compareByTitle(MatchedContactItem compared) {
        // Case-sensitive, unlike the case-insensitive sort in ContactListFactory; compareTo casts,
        // so a different item type throws ClassCastException.
        return this.getContact().getDisplayName().compareTo(compared.getContact().getDisplayName());
    }

    @Override
    public void addTag(String tag) {
        // Do nothing.
    }

    @Override
    public void removeTag(String tag) {
        // Do nothing.
    }
}
