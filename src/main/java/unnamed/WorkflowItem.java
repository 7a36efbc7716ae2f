/*
 * Row with a fixed position; buildHeaders treats leading ones as pinned.
 */
package unnamed;

public class WorkflowItem extends ListItem {

    private int position;

    public WorkflowItem(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
