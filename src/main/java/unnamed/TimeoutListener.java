/*
 * Callback that HandshakeTimer invokes, on its Timer thread, once the timeout elapses.
 */
package unnamed;

public interface TimeoutListener {
   void onTimeout();
}
