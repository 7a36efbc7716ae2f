/*
 * Callback invoked by dispatchMessage for each incoming socket message.
 */
package unnamed;

public interface MessageListener {
	void onMessage(SocketMessage m);
}
