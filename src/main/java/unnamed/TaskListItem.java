/*
 * ListItem carrying one WorkRequest, which TaskViewHolder.bind reads to fill a row.
 */
package unnamed;

public class TaskListItem extends ListItem {
    private WorkRequest item;

    public TaskListItem(WorkRequest item) {
        this.item = item;
    }

    public WorkRequest getItem() {
        return this.item;
    }
}
