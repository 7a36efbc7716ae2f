/*
 * Base for runnable message tasks. It holds the handler and the listener that subclasses use to
 * report their outcome.
 */
package unnamed;

public abstract class MessageTask implements Runnable {
    protected CloudMessageHandler messageManager;
    protected TaskListener listener;
    
    public MessageTask(CloudMessageHandler messageManager, TaskListener listener) {
        this.messageManager = messageManager;
        this.listener = listener;
    }
}
