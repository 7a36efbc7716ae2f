/*
 * Lets a sending task tell its owner that it finished or was aborted.
 */
package unnamed;

public interface SendingTaskCallback
{
    void onTaskFinished(AbstractSendingTask task);
    void onTaskAborted(AbstractSendingTask task);
}
