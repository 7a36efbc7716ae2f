/*
 * Wraps a Network for a list that can be filtered and selected, adding its own tags and a selected
 * flag. Filtering checks the network name first and then the tags, comparing both in lowercase
 * under the default locale. The natural order is by network name.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class NetworkItem implements FilterableItem, Selectable, Comparable {
    private Network network;
    private ArrayList<String> tags;
    private boolean selected;

    public NetworkItem(Network network) {
        this.network = network;
        this.tags = new ArrayList<>();
    }

    public Network getNetwork() {
        return network;
    }

    @Override
    public boolean matchesFilter(String filter) {
        boolean matched = false;

        if (!TextUtils.isEmpty(filter)) {
            String value = network.getName();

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
        return compareByTitle((NetworkItem) another);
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
     * Case-sensitive, unlike the sort in ContactListFactory, so "beta" comes after "Zeta";
     * compareTo throws ClassCastException for other item types.
     */
    public int compareByTitle(NetworkItem another) {
        return this.getNetwork().getName().compareTo(another.getNetwork().getName());
    }
}
