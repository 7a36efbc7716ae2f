/*
 * Outcome callbacks for tasks: MessageSaveTask reports either outcome, and the import task reports
 * only completion.
 */
package unnamed;

public interface TaskListener {
    void onTaskCompleted(MessageTask task);
    void onTaskFailed(MessageTask task);
}
