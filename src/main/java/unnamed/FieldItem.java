/*
 * Row in the FieldListItem list holding one CustomField, set only by the constructor, plus
 * selected and expanded flags that start false and change only through their setters.
 */
package unnamed;

public class FieldItem extends FieldListItem {
    private CustomField storageInfo;
    private boolean selected;
    private boolean expanded;

    public FieldItem(CustomField storageInfo) {
        this.storageInfo = storageInfo;
    }

    public CustomField getStorageInfo() {
        return storageInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
