/*
 * Android service that owns one network connection at a time and exposes it to bound clients
 * through LocalBinder. Clients call connect to replace any current connection with a new
 * TcpConnection built from the session's access token and app key. They then stop, pause, resume
 * or close it through the synchronized methods. A connectivity receiver registered in onCreate
 * resumes the connection when a network is present and pauses it when none is. The service can
 * also be started directly or through enqueueWork, and asks to be restarted if it is killed.
 */
package com.allara.teamwork.base.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import unnamed.ApiUrls;
import unnamed.BaseConnection;
import unnamed.ConnectionConfig;
import unnamed.ConnectionProfile;
import unnamed.DebugLog;
import unnamed.TcpConnection;

public class TeamworkService extends JobIntentService {
    /**
     * JobIntentService needs the same job id for every enqueue of this class, and this is that id.
     */
    private static final int JOB_ID = 1;
    /**
     * True only between registration in onCreate and the unregister in onDestroy, so onDestroy
     * never unregisters a receiver that was not registered.
     */
    private boolean receiverRegistered;
    private final IBinder binder = new LocalBinder();
    /**
     * The current connection, read and replaced under this object's lock, except for the clearing
     * done in closeConnection's worker thread.
     */
    private BaseConnection connection;

    public class LocalBinder extends Binder {
        public TeamworkService getService() {
            return TeamworkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Starts the service so that it keeps running after the last client unbinds. From Android 8
     * on, an app in the background may not start services; the start is then skipped and the
     * service runs only while it is bound.
     */
    public static void start(Context context, Intent intent) {
        DebugLog.logInfo("TeamworkService", "TeamworkService start.");
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            DebugLog.logWarning("TeamworkService", "TeamworkService start not allowed in background: " + e.getMessage());
        }
    }

    public static void enqueueWork(Context context, Intent intent) {
        DebugLog.logInfo("TeamworkService", "TeamworkService enqueueWork.");
        // A null context or intent is ignored rather than passed on.
        if (context == null || intent == null) {
            return;
        }

        // The intent is queued and later delivered to onHandleWork on a background thread.
        enqueueWork(context, TeamworkService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(connectivityReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Listens for CONNECTIVITY_ACTION broadcasts for as long as the service lives.
            registerReceiver(connectivityReceiver, intentFilter);
            receiverRegistered = true;
        }
        DebugLog.logInfo("TeamworkService", "TeamworkService created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logInfo("TeamworkService", "TeamworkService onStartCommand: " + intent + "/" + flags + "/" + startId);
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // again with a null intent, which the log line prints as null.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo("TeamworkService", "TeamworkService destroyed.");
        if(connectivityReceiver != null && receiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered; it is caught so that destruction continues.
                unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DebugLog.logInfo("TeamworkService", "TeamworkService onTaskRemoved.");
        super.onTaskRemoved(rootIntent);
    }

    public synchronized BaseConnection getConnection() {
        return connection;
    }

    public synchronized BaseConnection connect(final ConnectionProfile session, ConnectionConfig config) {
        // Any existing connection is torn down through handleError(null) before the new one
        // replaces it, so at most one connection is live from this service.
        if (connection != null) {
            connection.handleError(null);
            connection = null;
        }
        // Default settings, used when the caller passes no config.
        ConnectionConfig connectionConfig = new ConnectionConfig(true, true, true, 1);
        if(config == null) {
            connection = new TcpConnection(getApplicationContext(), session.getAccessToken(), session.getAppKey(), ApiUrls.baseUrl, connectionConfig);
        } else {
            connection = new TcpConnection(getApplicationContext(), session.getAccessToken(), session.getAppKey(), ApiUrls.baseUrl, config);
        }
        return connection;
    }

    public synchronized void stopConnection() {
        if(connection != null) {
            // Stops the connection through handleError(null) but keeps the field, so
            // resumeConnection can later reconnect the same object.
            connection.handleError(null);
        }
    }

    public synchronized void resumeConnection() {
        if(connection != null) {
            // reconnect runs on a new thread so the caller, including the connectivity receiver,
            // is not blocked; the thread reads the connection field when it runs, not when it is
            // started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.reconnect();
                }
            }).start();
        }
    }

    public synchronized void pauseConnection() {
        if(connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }).start();
        }
    }

    public synchronized void closeConnection() {
        if(connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The field is cleared on the worker thread, so getConnection may still return
                    // the old connection just after this method returns.
                    connection.handleError(null);
                    connection = null;
                }
            }).start();
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logInfo("TeamworkService", "Broadcast received in TeamworkService: " + intent.getAction());
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A network that is still connecting counts as connected, and no active network at
                // all pauses the connection.
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

                if (isConnected) {
                    resumeConnection();
                } else {
                    pauseConnection();
                }
            }
        }
    };
}
