/*
 * Holds a selected flag for a list item.
 */
package unnamed;

public interface Selectable {
    void setSelected(boolean selected);
    boolean isSelected();
}
