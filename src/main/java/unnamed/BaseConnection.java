/*
 * Abstract connection that tracks one of three states and fans out state changes and incoming
 * messages to registered listeners. Subclasses implement the transport methods and report through
 * updateState and dispatchMessage. Both listener lists are copy-on-write, so each loop walks a
 * snapshot and a listener may add or remove listeners during a callback.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseConnection {
	
	public static enum ConnectionState {
		DISCONNECTED,
		CONNECTING,
		CONNECTED
	}

	private ConnectionState state = ConnectionState.DISCONNECTED;
	
	private CopyOnWriteArrayList<ConnectionStateListener> stateListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
	
	private CopyOnWriteArrayList<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
	
	/**
	 * Only stored and read through its accessors; updateState never changes it.
	 */
	boolean reconnecting = false;
	
	public ConnectionState getState() {
		return state;
	}
	
	public boolean isConnected() {
		return state == ConnectionState.CONNECTED;
	}
	
	public boolean isReconnecting() {
		return reconnecting;
	}
	
	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}
	
	/**
	 * Null listeners are ignored, and a listener already present by equals is not added again.
	 */
	public void addStateListener(ConnectionStateListener l) {
		if (l != null && !stateListeners.contains(l)) {
			stateListeners.add(l);
		}
	}
	
	public void removeStateListener(ConnectionStateListener l) {
		stateListeners.remove(l);
	}
	
	/**
	 * Runs while holding the lock on this object and notifies only on a real change. Listeners
	 * therefore run on the caller's thread while the lock is held.
	 */
	void updateState(ConnectionState state, Exception e) {
		synchronized (this) {
			ConnectionState oldState = this.state;
			if (oldState != state) {
				this.state = state;
				DebugLog.logInfo("TBConnection", "State changed: " + this.state.name());
				for (ConnectionStateListener l : stateListeners) {
					l.onStateChanged(this, this.state, e);
				}
			}
		}
	}
	
	public void addMessageListener(MessageListener l) {
		if (l != null && !messageListeners.contains(l)) {
			messageListeners.add(l);
		}
	}
	
	public void removeMessageListener(MessageListener l) {
		messageListeners.remove(l);
	}
	
	/**
	 * Takes no lock and calls listeners in the order they were added. An exception thrown by one
	 * listener stops delivery to the listeners after it.
	 */
	void dispatchMessage(SocketMessage m) {
		for (MessageListener l : messageListeners) {
			l.onMessage(m);
		}
	}
	
	public abstract void connect();
	
	public abstract void sendMessage(SocketMessage m);
	
	public abstract void handleError(Exception e);
	
	public abstract void disconnect();
	
	public abstract boolean isReady();
	
	public abstract void reconnect();
}
