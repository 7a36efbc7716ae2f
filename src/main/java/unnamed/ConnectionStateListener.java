/*
 * Callback receiving the connection, its new state and the exception given to updateState.
 */
package unnamed;

public interface ConnectionStateListener {
	void onStateChanged(BaseConnection connection, BaseConnection.ConnectionState state, Exception e);
}
