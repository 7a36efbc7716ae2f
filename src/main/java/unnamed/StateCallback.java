package unnamed;

/**
 * Called by MessageStateManager when a transient state of a conversation starts or finishes.
 */
public interface StateCallback {
    void invoke();
}
