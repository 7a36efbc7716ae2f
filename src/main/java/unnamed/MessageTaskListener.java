/*
 * Receives the end of a SocketMessageTask, either done or cancelled.
 */
package unnamed;

public interface MessageTaskListener {

	public void onTaskDone(SocketMessageTask task);
	public void onTaskCancelled(SocketMessageTask task);
}
