package unnamed;

/**
 * Exactly one of these is expected per finished task.
 */
public interface MessageTaskListener {

	public void onTaskDone(MessageTask2 task);
	public void onTaskCancelled(MessageTask2 task);
}
