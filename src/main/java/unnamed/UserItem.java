/*
 * Wraps a contact and an optional title for a list that can be filtered and selected, with its own
 * tags. The static formatTitle builds titles by filling guillemet-marked placeholders from the
 * contact's custom field values; ContactListFactory uses it with the userTitleFormat config.
 * Filtering checks the display name, then the title, then the tags. The natural order is by
 * display name.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserItem implements FilterableItem, Selectable, Comparable {
    private Contact contact;
    private String title;
    private ArrayList<String> tags;
    private boolean selected;

    /**
     * This constructor leaves the title null and starts with an empty tag list.
     */
    public UserItem(Contact contact) {
        this.contact = contact;
        this.tags = new ArrayList<>();
    }

    public UserItem(Contact contact, String title) {
        this.contact = contact;
        this.title = title;
        this.tags = new ArrayList<>();
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public boolean matchesFilter(String filter) {
        boolean matched = false;

        if (!TextUtils.isEmpty(filter)) {
            String name = contact.getDisplayName();

            if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                matched = true;
            } else if (!TextUtils.isEmpty(title) && title.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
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
        // Empty tags and duplicates are ignored, so each tag string appears at most once.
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
        return compareByName((UserItem) another);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int compareByName(UserItem another) {
        // Case-sensitive, unlike the sort in ContactListFactory; compareTo throws
        // ClassCastException for other item types.
        return this.getContact().getDisplayName().compareTo(another.getContact().getDisplayName());
    }

    /**
     * Returns null when the format is empty, or when it has placeholders but none of them has a
     * value for this contact. Otherwise each placeholder is replaced in turn, and unknown keys
     * become empty. For example, "«dept» - «role»" with only dept=Sales gives "Sales - ", with
     * neither set gives null, and a format with no placeholders comes back unchanged.
     */
    public static String formatTitle(Contact contact, String titleFormat) {
        // The non-greedy .*? makes "«a»«b»" two matches instead of one that spans both.
        String pattern = "\u00AB.*?\u00BB";

        if (TextUtils.isEmpty(titleFormat)) {
            return null;
        }

        Pattern field = Pattern.compile(pattern);
        Matcher matcher = field.matcher(titleFormat);

        String title = titleFormat;
        boolean isFieldFound = false;
        boolean isFilled = false;

        while (matcher.find()) {
            if (!isFieldFound) {
                isFieldFound = true;
            }

            String key = matcher.group(0);
            key = key.replace("\u00AB", "").replace("\u00BB", "");
            // The text between the marks is used as-is as the key into the contact's custom field
            // mapping.
            String value = contact.getCustomFieldsMapping().get(key);

            if (value == null) {
                value = "";
            } else {
                isFilled = true;
            }

            // The key and the value are both taken literally.
            title = title.replaceFirst(Pattern.quote("\u00AB" + key + "\u00BB"), Matcher.quoteReplacement(value));
        }

        // isFilled is set as soon as any key has a value, so one filled placeholder is enough to
        // keep the title.
        if (isFieldFound && !isFilled) {
            title = null;
        }

        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
