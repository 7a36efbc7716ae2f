/*
 * Lets a list item be matched against search text and carry tags.
 */
package unnamed;

public interface FilterableItem {
    boolean matchesFilter(String filter);
    void addTag(String tag);
    void removeTag(String tag);
}
