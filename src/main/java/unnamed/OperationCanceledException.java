/*
 * Unchecked exception whose message falls back to a fixed cancellation text when none, or null, is
 * given.
 */
package unnamed;

public class OperationCanceledException extends RuntimeException {
    public OperationCanceledException() {
        this((String) null);
    }

    public OperationCanceledException(String message) {
        super(message == null ? "The operation has been canceled." : message);
    }
}
