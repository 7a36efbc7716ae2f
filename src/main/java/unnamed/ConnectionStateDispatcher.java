/*
 * Reacts to connection state changes of the signed-in account's TCP connection, then relays every
 * change, handled or not, to its own registered listeners. Only a TcpConnection whose account id
 * and token equal those of the stored current session is acted on. On connect it sets a timeout
 * value and loads pending and unsent messages on a new thread. On a disconnect carrying a
 * ServiceException, the error code decides between invalidating the token, clearing the session,
 * or pausing the connection when no network is up.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.base.service.TeamworkService;
import com.allara.teamwork.notification.NotificationFactory;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局连接状态监听器
 */
public class ConnectionStateDispatcher implements ConnectionStateListener {
	private final static String TAG = "GlobalConnectionListener";
	private TeamworkApplication application;
	private CopyOnWriteArrayList<ConnectionStateListener> listeners;

	public ConnectionStateDispatcher(TeamworkApplication application) {
		this.application = application;
		this.listeners = new CopyOnWriteArrayList<>();
	}

	public void addListener(ConnectionStateListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectionStateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onStateChanged(BaseConnection connection, BaseConnection.ConnectionState connectionState, final Exception exception) {
		DebugLog.logInfo(TAG, "[Global] Connection State Change: " + connectionState);

		if (connection instanceof TcpConnection) {
			final TcpConnection tcpConnection = (TcpConnection) connection;
			// Read fresh from SessionStore on every event; null, when no session is stored, skips
			// all handling below.
			final ConnectionProfile currentSessionInfo = SessionStore.getCurrentSessionInfo(application.getApplicationContext());
			// 仅处理当前会话账号的连接
			if (currentSessionInfo != null && tcpConnection.getAccount().getTbId() == currentSessionInfo.getAccessToken().getTbId() &&
					tcpConnection.getAccount().getToken().equals(currentSessionInfo.getAccessToken().getToken())) {

				if (connectionState == BaseConnection.ConnectionState.CONNECTED) {
					boolean needCloudAllContainers = SessionStore.isNeedCloudAllContainers(application.getApplicationContext(),
							currentSessionInfo.getTbId());
					// The value is 2 when SessionStore says this account still needs all
					// containers from the cloud, otherwise 1.
					tcpConnection.getConfig().setTimeout(needCloudAllContainers ? 2 : 1);
					// A new thread lets this callback return and relay to listeners without
					// waiting; pending messages load before unsent ones.
					new Thread(new Runnable() {
						@Override
						public void run() {
							application.loadPendingMessages();
							application.loadUnsentMessages();
						}
					}).start();

				} else if (connectionState == BaseConnection.ConnectionState.DISCONNECTED && exception instanceof ServiceException) {
					ServiceException e = (ServiceException) exception;
					switch (e.getCode()) {
						// Code 1 keeps the session but marks its token invalid and saves it back,
						// instead of clearing it as codes 2 to 7 do.
						case 1:
							application.stopConnection();
							currentSessionInfo.getAccessToken().setValid(false);
							SessionStore.setCurrentSessionInfo(application.getApplicationContext(), currentSessionInfo);

							// The notice carries this account's id and is posted only in the
							// foreground; in the background nothing is shown.
							if (application.isForegroundFlag()) {
								NotificationFactory.notifySystemMessage(application,
										currentSessionInfo.getTbId(),
										NotificationFactory.getDefaultIntent(application.getApplicationContext()),
										null,
										application.getString(R.string.session_invalid));
							}
							break;

						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							// Codes 2 to 7 stop the connection and clear the whole session. A
							// notice is shown only while the app is in the foreground. Code 5
							// also marks the device for wiping, in the foreground or not.
							application.stopConnection();
							application.clearCurrentSession();
							if (e.getCode() == 5) {
								SessionStore.setNeedWipeDevice(application.getApplicationContext(), true);
							}

							if (application.isForegroundFlag()) {
								String message = null;
								switch (e.getCode()) {
									case 2:
										message = application.getString(R.string.credential_invalid);
										break;
									case 3:
										message = application.getString(R.string.signed_out_code_3);
										break;
									case 4:
										message = application.getString(R.string.signed_out_code_4);
										break;
									case 5:
										// Code 5 leaves message null, so no notice is posted.
										break;
									case 6:
										message = application.getString(R.string.session_expired_notice);
										break;
									case 7:
										message = application.getString(R.string.signed_out_code_7);
										break;
								}
								if (message != null) {
									// These notices pass -1 as the id, not the account's id.
									NotificationFactory.notifySystemMessage(application,
											-1,
											NotificationFactory.getDefaultIntent(application.getApplicationContext()),
											null, message);
								}
							}
							break;

						// Any other code only checks the network: with no ConnectivityManager, no
						// active network, or one neither connected nor connecting, the service's
						// connection is paused if a service exists.
						default:
							ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
							boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();

							if (!connected) {
								final TeamworkService service = application.getService();
								if (service != null) {
									service.pauseConnection();
								}
							}
							break;
					}
				}
			}
		}

		// Listeners are told after the handling above, so the session changes for codes 1 to 7 are
		// already applied.
		notifyListeners(connection, connectionState, exception);
	}

	private void notifyListeners(BaseConnection connection, BaseConnection.ConnectionState connectionState, Exception exception) {
		for (ConnectionStateListener listener : listeners) {
			listener.onStateChanged(connection, connectionState, exception);
		}
	}
}
