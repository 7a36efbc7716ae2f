/*
 * Boots and holds the client's shared state. onCreate waits for the HTTP setup thread, reads
 * manifest metadata, settles install, upgrade and auto-login flags, and builds the process-wide
 * managers and dispatchers. If a profile is stored, it also builds the per-session database,
 * sender, handlers and cache updater, then starts and binds the background service. When the
 * binding arrives, onServiceConnected hands the service to those session objects and, for a linked
 * session, may open the socket connection and run recovery and sync on a worker thread. Login,
 * logout and account sync run as AsyncTasks that report through the app event dispatcher or a
 * callback.
 */
package com.allara.teamwork.app;

import com.allara.teamwork.R;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.allara.teamwork.base.service.TeamworkService;
import com.allara.teamwork.migration.adhoc.AdhocMigrationTasks;
import com.allara.teamwork.notification.ChatMessageNotification;
import com.allara.teamwork.notification.NotificationAvatarCache;
import com.allara.teamwork.notification.NotificationDao;
import com.allara.teamwork.notification.NotificationFactory;
import com.allara.teamwork.notification.NotificationMessageFormatter;
import com.allara.teamwork.notification.fcm.FcmRegistrar;
import com.allara.teamwork.sso.SsoHandler;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.recent.fab.TeamworkEventStore;
import com.allara.teamwork.ui.setting.notification.TBNotificationChannelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.android.NativeLoader;

import unnamed.AppGlobals;
import unnamed.AppInitializer;
import unnamed.BaseAPIResponse;
import unnamed.ApiLoginExecutor;
import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.AppEventDispatcher;
import unnamed.AppListenerRegistry;
import unnamed.AppSettings;
import unnamed.BaseApplication;
import unnamed.BaseConnection;
import unnamed.CacheUpdater;
import unnamed.ChangeDispatcher;
import unnamed.ChatKey;
import unnamed.CloudMessageHandler;
import unnamed.SocketMessageDispatcher;
import unnamed.ColorStorage;
import unnamed.ConfigManager;
import unnamed.ConnectionConfig;
import unnamed.ConnectionProfile;
import unnamed.ConnectionStateDispatcher;
import unnamed.ConnectionStateListener;
import unnamed.ContactManager;
import unnamed.ContextRequestBuilders;
import unnamed.Contact;
import unnamed.Conversation;
import unnamed.CrashReporter;
import unnamed.DebugLog;
import unnamed.DeepLinkHandler;
import unnamed.DeviceUtil;
import unnamed.EntityEventDispatcher;
import unnamed.EventDispatcher;
import unnamed.FeatureFlags;
import unnamed.FileDownloadManager;
import unnamed.FileEncryptor;
import unnamed.FileUtil;
import unnamed.ForegroundTracker;
import unnamed.GcmManager;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.GroupManager;
import unnamed.ApiHelper;
import unnamed.FriendMessage;
import unnamed.LoginRequest;
import unnamed.LoginResult;
import unnamed.LoginRetrier;
import unnamed.SocketMessage;
import unnamed.ChatMessage;
import unnamed.MessageListener;
import unnamed.MessageListenerHub;
import unnamed.MessageSendingManager;
import unnamed.ConversationDatabase;
import unnamed.NetworkConfig;
import unnamed.NetworkManager;
import unnamed.NoOpConnectionConfigurer;
import unnamed.OutgoingMessage;
import unnamed.PaymentModuleManager;
import unnamed.PermissionHelper;
import unnamed.PermissionKind;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.SessionRestorer;
import unnamed.SslContextInitializer;
import unnamed.StorageUtils;
import unnamed.SyncManager;
import unnamed.TeamworkMessageSender;
import unnamed.UserConfig;
import unnamed.UserSessionHolder;
import unnamed.UserSyncManager;

public class TeamworkApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks
{
    /**
     * Log tag used by most DebugLog calls in this class; a few blocks log under their own tags
     * such as "AppFlow", "ActiveTest" or "OkHttp".
     */
    private final static String TAG = "TeamworkApplication";

    /**
     * Monitor shared by onCreate and the HTTP setup thread. httpClientReady is only read and
     * written while holding it, which is what makes the wait/notify handshake in onCreate
     * reliable.
     */
    private final static Object SYNC_LOCK = new Object();
    /**
     * Set to true once, by the setup thread, after ApiHelper has been configured. Being static, it
     * stays true for the life of the process.
     */
    private static boolean httpClientReady = false;

    /**
     * The managers from here to entityEventDispatcher are created once in onCreate and kept for
     * the process. They are exposed through getters whose names differ from their types.
     */
    private SyncManager syncManager;
    private ConfigManager configManager;
    private NetworkManager networkManager;

    private GroupManager groupManager;
    private ContactManager contactManager;
    private UserSyncManager userSyncManager;

    private PaymentModuleManager paymentModuleManager;
    private EntityEventDispatcher entityEventDispatcher;

    /**
     * Per-session objects. The init methods rebuild them for a given profile, and
     * clearCurrentSession releases them and sets most of them back to null, so any of them may be
     * null when no account is active.
     */
    private ConversationDatabase messageStore;
    private TeamworkMessageSender messageSender;
    private SocketMessageDispatcher socketMessageDispatcher;
    private CloudMessageHandler cloudMessageHandler;
    private CacheUpdater cacheUpdater;
    private TeamworkEventStore eventStore;
    /**
     * Created once in onCreate, unlike the per-session objects above it. It is closed whenever the
     * app returns to the foreground.
     */
    private NotificationDao notificationDao;

    /**
     * Built by initHandlers before any session object, so that initMessageDb and
     * initMessageHandler can register changeDispatcher and messageListenerHub as listeners.
     */
    private AppEventDispatcher appEventDispatcher;
    private AppListenerRegistry appListenerRegistry;
    private ConnectionStateDispatcher connectionStateDispatcher;
    private ChangeDispatcher changeDispatcher;
    private MessageListenerHub messageListenerHub;
    private EventDispatcher eventDispatcher;

    // Teamwork Service Component
    private TeamworkService service;
    /**
     * Set to true both when a bind is requested and when the binding is delivered. isServiceReady
     * therefore also checks that service is non-null.
     */
    private boolean serviceBound;

    /**
     * Binding completes asynchronously after onCreate, so the session objects built there received
     * a null service. This callback passes them the real one and then performs the linked-session
     * startup work.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            DebugLog.logInfo(TAG, "onServiceConnected: " + className.getClassName());
            // Only the TeamworkService component is handled. For any other component name the
            // callback only logs, and no state changes.
            if (className.getClassName().equals(TeamworkService.class.getName())) {
                DebugLog.logInfo(TAG, "TeamworkService connected Start.");
                // The cast relies on the binder being the service's LocalBinder, which is what an
                // in-process bind to this service delivers.
                service = ((TeamworkService.LocalBinder)binder).getService();

                // Each hand-over is guarded because these objects exist only if a stored profile
                // was found in onCreate or a session was initialised since.
                if (messageSender != null) {
                    messageSender.setService(service);
                }

                if (socketMessageDispatcher != null) {
                    socketMessageDispatcher.setService(service);
                }

                if (cloudMessageHandler != null) {
                    cloudMessageHandler.setTeamworkService(service);
                }

                // Only a Linked session does extra work here. Every other state goes straight to
                // marking the binding live and notifying the listeners.
                switch (getSessionState()) {
                    case Linked:
                        final ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                        if (profile != null) {
                            // If the GCM-enabled setting is on, no socket is opened here.
                            // Otherwise startConnection opens it on its own worker thread.
                            if (!SessionStore.isGcmEnableSetting(getApplicationContext())) {
                                startConnection(profile);
                            }
                            // isDeviceChecked returns the need-auto-login flag, so this block runs
                            // only when that flag is false and all five session objects exist.
                            if (!isDeviceChecked()
                                    && messageStore != null
                                    && messageSender != null
                                    && cloudMessageHandler != null
                                    && socketMessageDispatcher != null
                                    && cacheUpdater != null)
                            {
                                // Register (if needed)
                                FcmRegistrar.INSTANCE.register(getApplicationContext(), profile);
                                // Check SSO credential (if needed)
                                if (TextUtils.isEmpty(profile.getAuthToken())) {
                                    // A null or empty auth token schedules the next SSO credential
                                    // check. A profile with a token skips it.
                                    SsoHandler.scheduleNextCredentialCheck(TeamworkApplication.this);
                                }
                                // Reset transition-state messages and sync the account in the background
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Both steps run in sequence on this one worker thread,
                                        // off the main thread. Failed messages get their final
                                        // states before the account sync starts.
                                        loadPendingTransitionMessages();
                                        SessionSync.sync(TeamworkApplication.this, profile);
                                    }
                                }).start();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Together with service being set above, this makes isServiceReady return true
                // from this point on.
                serviceBound = true;

                // Listeners are told the app is in the foreground as soon as the service is
                // usable, whatever the session state.
                appListenerRegistry.notifyForeground();

                DebugLog.logInfo(TAG, "TeamworkService connected.");
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the reference is cleared. isServiceReady then reports false through its null
            // check, while serviceBound keeps its value.
            service = null;
        }
    };

    /**
     * Written only through setRunningFlag and read only through isRunningFlag. Nothing in this
     * class changes it on its own.
     */
    private boolean isActivityVisible = false;
    /**
     * Held in memory only, so it starts as false again after a process restart.
     */
    private boolean passwordUpdateRequired = false;
    /**
     * Starts as true. The foreground listener toggles it through setForegroundFlag;
     * notifyCredentialInvalid posts its notice only while it is true, and onActivityCreated runs
     * its check only while it is true.
     */
    private boolean isForeground = true;
    /**
     * Registered with ForegroundTracker in onCreate. It receives the app-wide foreground and
     * background transitions rather than per-activity events.
     */
    private ForegroundTracker.Listener appForegroundListener = new ForegroundTracker.Listener()
    {
        @Override
        public void onBecameForeground()
        {
            // The notification DAO is closed and every notification this app has posted is removed
            // as the app comes back into view.
            notificationDao.close();
            Context appCtx = getApplicationContext();
            NotificationManagerCompat notifyCompat = NotificationManagerCompat.from(appCtx);
            notifyCompat.cancelAll();

            // Re-verification lock. Example: config has "Y" and period 600000, the last background
            // stamp is 1,000,000 and now is 1,700,000. The gap of 700,000 is at least 600,000, so
            // the app is marked inactive and getSessionState then returns DeviceInactive.
            if (getSessionState() == SessionState.Linked || getSessionState() == SessionState.SessionInvalid) {
                ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                if (!SessionStore.isAppInactive(getApplicationContext()) && !TextUtils.isEmpty(profile.getAuthToken())) {
                    AppConfig appConfig = getSessionStore().getApplicationConfig(profile.getTbId());
                    String enableNormalUserReverifyCredential = (appConfig != null) ? appConfig.getConfigValue("enableNormalUserReverifyCredential") : null;
                    // A null or empty value, or any text other than "y" or "Y", leaves the check
                    // disabled.
                    boolean enable = (!TextUtils.isEmpty(enableNormalUserReverifyCredential) && enableNormalUserReverifyCredential.equalsIgnoreCase("Y"));
                    if (enable) {
                        long period = 0L;
                        // A missing or non-numeric period throws, leaving period at 0, which skips
                        // the lock test below.
                        try {
                            String normalUserReverifyCredentialPeriod = appConfig.getConfigValue("normalUserReverifyCredentialPeriod");
                            period = Long.parseLong(normalUserReverifyCredentialPeriod);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (period > 0) {
                            long nowTime = System.currentTimeMillis();
                            long timeInForeground = SessionStore.getLastForegroundTime(getApplicationContext());
                            // A stored stamp of 0 or less means no background time was recorded,
                            // so the app is never locked on that basis.
                            if (timeInForeground > 0 && (nowTime - timeInForeground) >= period) {
                                // Lock screen
                                SessionStore.setAppInactive(getApplicationContext(), true);
                            }
                        }
                    }
                }
            }
            // Passes false, which setForegroundFlag also forwards to setReconnecting on the live
            // connection, if there is one.
            setForegroundFlag(false);

            DebugLog.logInfo("ActiveTest", "onBecameForeground");
        }

        @Override
        public void onBecameBackground()
        {
            // Stamp in milliseconds, read back by both re-verification checks to measure how long
            // the app was away.
            SessionStore.setLastForegroundTime(getApplicationContext(), System.currentTimeMillis());
            // Passes true, which setForegroundFlag forwards to the connection's setReconnecting.
            setForegroundFlag(true);

            DebugLog.logInfo("ActiveTest", "onBecameBackground");
        }
    };

    /**
     * Added to every connection that startConnection opens. It routes each socket message by its
     * numeric status, and any status not listed is ignored. The branches use the session fields
     * without null checks, so a session must be initialised before a connection delivers these
     * statuses.
     */
    private MessageListener connectionListener = new MessageListener()
    {
        @Override
        public void onMessage(SocketMessage msg)
        {
            switch (msg.getStatus()) {
                case 5:
                    // The message is handed to the sender's asynchronous send path.
                    messageSender.sendMessageAsync(msg);
                    break;
                case 47:
                    messageSender.onMessageRestricted(msg);
                    break;
                case 48:
                    messageStore.deletePendingMessage(msg.getPageCount());
                    break;
                case 10:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 60:
                    // This group of statuses is forwarded unchanged to the socket message
                    // dispatcher, which reports to changeDispatcher and the cache updater.
                    socketMessageDispatcher.dispatchMessage(msg);
                    break;
                case 57:
                case 58:
                    // These two statuses, and the one below, go to the cloud message handler, but
                    // to different handling methods.
                    cloudMessageHandler.handleStateChangeMessage(msg);
                    break;
                case 45:
                    cloudMessageHandler.handleContainerChangeMessage(msg);
                    break;
                case 40:
                    // The profile is read when the message arrives, so the sync manager works with
                    // the account that is current at that moment.
                    ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                    getDataUnit().submitSync(profile, msg);
                    break;
            }
        }
    };

    /**
     * Returns null until onServiceConnected has run, and again after onServiceDisconnected.
     */
    public TeamworkService getService()
    {
        return service;
    }

    /**
     * True only once a binding has been delivered and its service reference has been kept.
     */
    public boolean isServiceReady()
    {
        return (service != null && serviceBound);
    }

    /**
     * Called before bindTeamworkService in onCreate, so the service is started as well as bound.
     * How it is started is left to TeamworkService.start.
     */
    public void startTeamworkService()
    {
        Intent intent = new Intent(this, TeamworkService.class);
        TeamworkService.start(this, intent);
    }

    void bindTeamworkService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running. serviceConnection is called
        // back later, on the main thread.
        bindService(new Intent(this, TeamworkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected, so that
        // unbindTeamworkService can undo a pending bind.
        serviceBound = true;
    }

    void unbindTeamworkService()
    {
        // The guard keeps unbindService from being called for a connection that is not registered,
        // which Android rejects with an IllegalArgumentException.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * The sync manager built in onCreate from the five other managers. Like every manager getter
     * here, it returns null before onCreate reaches that point.
     */
    public SyncManager getDataUnit()
    {
        return syncManager;
    }

    /**
     * The manager getters return types that do not match their names. getSessionStore gives the
     * ConfigManager, getContactStore the NetworkManager, getMessageStore the ContactManager,
     * getFileStore the UserSyncManager, getCacheStore the PaymentModuleManager and getUserStore
     * the EntityEventDispatcher.
     */
    public ConfigManager getSessionStore()
    {
        return configManager;
    }

    public NetworkManager getContactStore()
    {
        return networkManager;
    }

    public GroupManager getGroupStore()
    {
        return groupManager;
    }

    public ContactManager getMessageStore()
    {
        return contactManager;
    }

    public UserSyncManager getFileStore()
    {
        return userSyncManager;
    }

    public PaymentModuleManager getCacheStore()
    {
        return paymentModuleManager;
    }

    public EntityEventDispatcher getUserStore()
    {
        return entityEventDispatcher;
    }

    /**
     * Clears the in-memory caches of the network, group and contact managers and resets the
     * payment manager's saved-config state; the config and user-sync managers are left alone. It
     * runs before a profile's session objects are built and at the start of an account sync, so
     * data from an earlier account is not served. Each call is null-guarded, so it is also
     * harmless before onCreate has built the managers.
     */
    public void closeStores()
    {
        if (networkManager != null) {
            networkManager.clearCache();
        }

        if (groupManager != null) {
            groupManager.clearCache();
        }

        if (contactManager != null) {
            contactManager.clearCache();
        }

        if (paymentModuleManager != null) {
            paymentModuleManager.resetConfigSaved();
        }
    }

    /**
     * Per-session getters. getGroupDb gives the message sender, getMessageSync the socket
     * dispatcher, getFileSync the cloud handler and getContactSync the cache updater. All of them
     * are null without a session.
     */
    public ConversationDatabase getConversationDb()
    {
        return messageStore;
    }

    public TeamworkMessageSender getGroupDb()
    {
        return messageSender;
    }

    public SocketMessageDispatcher getMessageSync()
    {
        return socketMessageDispatcher;
    }

    public CloudMessageHandler getFileSync()
    {
        return cloudMessageHandler;
    }

    public CacheUpdater getContactSync()
    {
        return cacheUpdater;
    }

    public TeamworkEventStore getActivityHelper()
    {
        return eventStore;
    }

    public NotificationDao getNotificationHelper()
    {
        return notificationDao;
    }

    /**
     * The flag is only stored. Callers elsewhere decide when an activity counts as visible.
     */
    public void setRunningFlag(boolean flag)
    {
        isActivityVisible = flag;
    }

    /**
     * Opens the account's conversation database, closing any earlier one first. Example: for tbId
     * 42, if opening fails, "42_conversations.db" is deleted, a fresh database object is created,
     * and the need-cloud-all-containers flag is set, so the next startConnection sends flag 2.
     */
    public void initSessionDb(ConnectionProfile profile)
    {
        if (messageStore != null) {
            messageStore.close();
        }

        try {
            messageStore = new ConversationDatabase(getApplicationContext(), profile.getTbId());
            // Forces the database open now, so that a damaged file fails inside this try block
            // rather than on first use.
            messageStore.writableDb();
        }
        catch (Exception e) {
            e.printStackTrace();
            String dbName = profile.getTbId() + "_conversations.db";
            deleteDatabase(dbName);

            // The replacement is created outside the try block and is not opened here, so it is
            // opened when first used.
            messageStore = new ConversationDatabase(getApplicationContext(), profile.getTbId());
            SessionStore.setNeedCloudAllContainers(getApplicationContext(), profile.getTbId(), true);
        }
    }

    /**
     * The socket message dispatcher takes the service, the cloud handler and the database. It
     * reports to changeDispatcher, which initHandlers must already have created.
     */
    public void initMessageDb(ConnectionProfile profile, TeamworkService service, CloudMessageHandler handler, ConversationDatabase db)
    {
        if (socketMessageDispatcher != null) {
            socketMessageDispatcher.shutdown();
        }

        socketMessageDispatcher = new SocketMessageDispatcher(this.getApplicationContext(), profile, service, handler, db);
        socketMessageDispatcher.addListener(changeDispatcher);
    }

    /**
     * The cloud handler reports to messageListenerHub. Any previous handler is shut down first, so
     * only one remains registered.
     */
    public void initMessageHandler(ConnectionProfile profile, TeamworkService service, MessageSendingManager sender, ConversationDatabase db)
    {
        if (cloudMessageHandler != null) {
            cloudMessageHandler.shutdown();
        }

        cloudMessageHandler = new CloudMessageHandler(this.getApplicationContext(), profile, service, sender, db);
        cloudMessageHandler.addListener(messageListenerHub);
    }

    /**
     * One cache updater listens to all three message sources, so it sees every change they report.
     * Unlike the other init methods, it does not shut down a previous instance, and all three
     * arguments must be non-null.
     */
    public void initCacheUpdater(ConversationDatabase db, SocketMessageDispatcher handler2, TeamworkMessageSender sender, CloudMessageHandler handler)
    {
        cacheUpdater = new CacheUpdater(db);
        handler2.addListener(cacheUpdater);
        sender.addListener(cacheUpdater);
        handler.addListener(cacheUpdater);
    }

    /**
     * The threshold is set through a static method, so 60 * 1.0f = 60.0f applies to the sender
     * class as a whole, not only to this instance.
     */
    public void initMessageSender(ConnectionProfile profile, TeamworkService service, ConversationDatabase db)
    {
        if (messageSender != null) {
            messageSender.release();
        }

        TeamworkMessageSender.setThresholdLimit(60 * 1.0f);
        messageSender = new TeamworkMessageSender(getApplicationContext(), profile, service, db);
    }

    /**
     * The event store is per account and keyed by tbId. Any earlier one is closed before it is
     * replaced.
     */
    public void initEventStore(ConnectionProfile profile)
    {
        if (eventStore != null) {
            eventStore.close();
        }

        eventStore = new TeamworkEventStore(getApplicationContext(), profile.getTbId());
    }

    @Override
    public void onCreate()
    {
        // The framework initialisation in the base class runs before any of this class's setup.
        super.onCreate();

        // Set first, so that any later step that encrypts or decrypts files already has a context.
        FileEncryptor.context = this.getApplicationContext();

        AppInitializer.init(this);

        // Initialize crash reporting
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(false).build();
        // The core is built with disabled(false), so crash reporting is on for every build.
        CrashReporter.init(this, new Crashlytics.Builder().core(crashlyticsCore).build());

        // Load native libraries
        NativeLoader.initNativeLibs(this.getApplicationContext());

        // Init OkHttp in background and wait until it is ready
        new Thread(new Runnable() {
            // Runs the ApiHelper setup off the main thread while onCreate waits for it below.
            @Override
            public void run() {
                // Runs on the helper thread. The flag is set and notify is sent under SYNC_LOCK,
                // after configure returns, so the waiting main thread only wakes once ApiHelper is
                // usable.
                ApiHelper.configure(ContextRequestBuilders.createBuilder(getApplicationContext()));
                synchronized(SYNC_LOCK) {
                    httpClientReady = true;
                    SYNC_LOCK.notify();
                }
                DebugLog.logInfo("OkHttp", "OkHttp Notify");
            }
        }).start();

        // Blocks onCreate until the background thread has configured ApiHelper, so every later
        // step can use it. The loop re-checks the flag, so a notify sent before this thread
        // reaches wait() is not lost, and a spurious wakeup waits again. If the wait is
        // interrupted, startup continues even though the flag may still be false.
        synchronized(SYNC_LOCK) {
            DebugLog.logInfo("OkHttp", "OkHttp Lock");
            try {
                while (!httpClientReady) {
                    SYNC_LOCK.wait();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Register implementations
        AppGlobals.setConnectionConfigurer(new NoOpConnectionConfigurer());
        // These process-wide configurers are set after the HTTP client is ready and before any
        // connection is made.
        AppGlobals.setSslConfigurer(new SslContextInitializer());

        // Initialize meta data
        readMetaData();

        // Check old data directory
        boolean oldDirCleared = false;
        // Runs only when the login permission is granted and the new-install flag is set. The
        // directory is deleted and the flag is cleared, so this happens at most once; the delete
        // result is only logged.
        if (PermissionHelper.INSTANCE.isGranted(getApplicationContext(), PermissionKind.Login) && SessionStore.isNewInstall(getApplicationContext())) {
            File oldRootDir = new File(StorageUtils.getRootDir(getApplicationContext()));
            oldDirCleared = FileUtil.deleteRecursively(oldRootDir);
            SessionStore.setNewInstall(getApplicationContext(), false);
            DebugLog.logInfo(TAG, "Old Teamwork data detected on new install. Delete: " + oldDirCleared);
        }

        // Update user session info
        if (SessionStore.getAppVersionCode(getApplicationContext()) < 160) {
            // For stored version codes below 160, the saved sessions are restored and the
            // need-auto-login flag is set.
            SessionRestorer.restoreSessions(getApplicationContext());
            setCheckTime(true);
        }

        // Migrate old data
        int oldVersionCode = SessionStore.getAppVersionCode(getApplicationContext());
        // The running version is stored only if no code was stored (0 or less) or no ad hoc
        // migration is needed. Otherwise the old code is kept.
        if (oldVersionCode <= 0 || !AdhocMigrationTasks.needsMigration(getApplicationContext(), oldVersionCode)) {
            SessionStore.setAppVersionCode(getApplicationContext(), DeviceUtil.getVersionCode(getApplicationContext()));
        }

        // Recover fcm enable setting (if needed)
        if (GcmManager.checkStatus(getApplicationContext()) != GcmManager.GcmStatus.Enabled && SessionStore.isGcmEnableSetting(getApplicationContext())) {
            // If the device's GCM status is not Enabled but the setting says it is, the setting is
            // turned off, so onServiceConnected will open the socket itself.
            SessionStore.setGcmEnableSetting(getApplicationContext(), false);
        }

        // Register Activity Lifecycle Callbacks
        registerActivityLifecycleCallbacks(this);

        // Register Foreground Listener
        ForegroundTracker.get(this).addListener(appForegroundListener);

        // Handle Session State
        switch (getSessionState()) {
            // If the need-auto-login flag is false, it is raised after more than 5 * 60 * 1000 =
            // 300,000 ms of inactivity. Example: last active at 1,000,000,000 and now
            // 1,000,400,000 gives a diff of 400,000, so the flag is set and the last active time
            // becomes -1. A stored time of 0 or less also raises it.
            case Linked:
                // Calculate client check time
                if (!SessionStore.isNeedAutoLogin(getApplicationContext())) {
                    long nowTime = new Date().getTime();
                    long lastActiveTime = SessionStore.getLastActiveTime(getApplicationContext());
                    DebugLog.logInfo("AppFlow", "Check Time: " + nowTime + "/" + lastActiveTime);
                    long diff = nowTime - lastActiveTime;
                    DebugLog.logInfo("AppFlow", "Check Time: " + diff);
                    if (lastActiveTime <= 0 || diff > (5 * 60 * 1000)) {
                        setCheckTime(true);
                        SessionStore.setLastActiveTime(getApplicationContext(), -1L);
                    }
                }
                break;
            // Unlinked and SessionInvalid both clear the flag. DeviceNeedWipe, DeviceInactive and
            // DeviceUnsafe leave it as it is.
            case Unlinked:
                setCheckTime(false);
                break;
            case SessionInvalid:
                setCheckTime(false);
                break;
        }

        // Managers are built only after the session checks above. Any code that reaches them
        // through a getter before this point gets null.
        configManager = new ConfigManager(this.getApplicationContext());
        networkManager = new NetworkManager(this.getApplicationContext());
        groupManager = new GroupManager(this.getApplicationContext());
        contactManager = new ContactManager(this.getApplicationContext());
        userSyncManager = new UserSyncManager(this.getApplicationContext());
        paymentModuleManager = new PaymentModuleManager(this.getApplicationContext());
        // The sync manager receives this application and the five managers built just above, so it
        // must be created after them.
        syncManager = new SyncManager(this.getApplicationContext(), this, configManager, networkManager, groupManager, contactManager, userSyncManager);
        entityEventDispatcher = new EntityEventDispatcher(this);
        notificationDao = new NotificationDao(getApplicationContext());

        // Init listeners
        initHandlers();
        // The static FileDownloadManager gets the event dispatcher, which initHandlers has just
        // created.
        FileDownloadManager.addListener(eventDispatcher);

        // Get session
        ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
        // Each step uses the results of the earlier ones: the database, then the sender on it, the
        // cloud handler with that sender, the socket dispatcher with that handler, and the cache
        // updater on all three. getService() is still null at this point; onServiceConnected
        // supplies it later.
        if (profile != null) {
            closeStores();
            initSessionDb(profile);
            initMessageSender(profile, getService(), getConversationDb());
            initMessageHandler(profile, getService(), getGroupDb(), getConversationDb());
            initMessageDb(profile, getService(), getFileSync(), getConversationDb());
            initCacheUpdater(getConversationDb(), getMessageSync(), getGroupDb(), getFileSync());
            initEventStore(profile);
        }

        // Start and bind Teamwork Service
        startTeamworkService();
        // The bind is asynchronous, so onCreate finishes before onServiceConnected runs.
        bindTeamworkService();

        // Create notification channel
        TBNotificationChannelHelper.INSTANCE.createTeamworkNotificationChannel(this);

        DebugLog.logInfo(TAG, "TeamworkApplication Start.");
    }

    /**
     * Copies manifest meta-data into static settings. A key overwrites its target only when its
     * value is non-empty, and only the location key and the API domain log an error when missing.
     * If the package info cannot be read, every key is skipped but the encryption flags below are
     * still set.
     */
    private void readMetaData()
    {
        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (ai != null && ai.metaData != null) {
            Bundle metaData = ai.metaData;

            // Google API Key
            String googleApiKey = metaData.getString("com.google.android.geo.API_KEY");
            if (!TextUtils.isEmpty(googleApiKey)) {
                AppSettings.customBaseUrl = googleApiKey;
                DebugLog.logInfo(TAG, "Google API Key loaded.");
            }
            else {
                DebugLog.logError(TAG, "Meta Data Missing: LOCATION API KEY");
            }

            // API Domain
            String apiDomain = metaData.getString("api_domain");
            if (!TextUtils.isEmpty(apiDomain)) {
                // The login and logout tasks below build their endpoints with ApiUrls.buildUrl
                // after this value has been set.
                ApiUrls.setBaseUrl(apiDomain);
                DebugLog.logInfo(TAG, "API Domain: " + apiDomain);
            }
            else {
                DebugLog.logError(TAG, "Meta Data Missing: API DOMAIN");
            }

            // Forgot Password Url
            String forgotPasswordUrl = metaData.getString("forgot_password_url");
            if (!TextUtils.isEmpty(forgotPasswordUrl)) {
                AppSettings.forgotPasswordPath = forgotPasswordUrl;
                DebugLog.logInfo(TAG, "Forgot Password Url: " + forgotPasswordUrl);
            }

            // Privacy Policy Url
            String privacyPolicyUrl = metaData.getString("privacy_policy");
            if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                AppSettings.serverHost = privacyPolicyUrl;
                DebugLog.logInfo(TAG, "Privacy Policy Url: " + privacyPolicyUrl);
            }

            // Sign Up Url
            String signUpUrl = metaData.getString("signup_url");
            if (!TextUtils.isEmpty(signUpUrl)) {
                AppSettings.serverPath = signUpUrl;
                DebugLog.logInfo(TAG, "Sign Up Url: " + signUpUrl);
            }

            // Profile Edit Url
            String profileEditUrl = metaData.getString("profile_edit_url");
            if (!TextUtils.isEmpty(profileEditUrl)) {
                AppSettings.authToken = profileEditUrl;
                DebugLog.logInfo(TAG, "Profile Edit Url: " + profileEditUrl);
            }

            // Payment Terms Url
            String paymentTermsUrl = metaData.getString("payment_terms");
            if (!TextUtils.isEmpty(paymentTermsUrl)) {
                AppSettings.sessionKey = paymentTermsUrl;
                DebugLog.logInfo(TAG, "Payment Terms Url: " + paymentTermsUrl);
            }
        }

        // Special flags
        DebugLog.logInfo(TAG, "Root Device Lock: false");

        // Both encryption flags are set to true every time, whatever the meta-data contains.
        FeatureFlags.dbEncryptionEnabled = true;
        DebugLog.logInfo(TAG, "DB Encryption: true");

        FeatureFlags.fileEncryptionEnabled = true;
        DebugLog.logInfo(TAG, "File Encryption: true");
    }

    /**
     * Runs the same re-verification lock as the foreground listener, but only while
     * isForegroundFlag is true. Every step is inside a try block, so a null profile or any other
     * exception is logged and the activity continues to be created.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        DebugLog.logInfo("AppFlow", "AppState: " + getSessionState().name() + "/" + isForegroundFlag());
        if ((getSessionState() == SessionState.Linked || getSessionState() == SessionState.SessionInvalid)
                && isForegroundFlag())
        {
            try {
                ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                if (!SessionStore.isAppInactive(getApplicationContext()) && !TextUtils.isEmpty(profile.getAuthToken())) {
                    AppConfig appConfig = getSessionStore().getApplicationConfig(profile.getTbId());
                    // A null config skips the check here explicitly. The foreground listener
                    // reaches the same result through its null-safe lookup.
                    if (appConfig != null) {
                        String enableNormalUserReverifyCredential = appConfig.getConfigValue("enableNormalUserReverifyCredential");
                        boolean enable = (!TextUtils.isEmpty(enableNormalUserReverifyCredential) && enableNormalUserReverifyCredential.equalsIgnoreCase("Y"));
                        if (enable) {
                            long period = 0L;
                            try {
                                String normalUserReverifyCredentialPeriod = appConfig.getConfigValue("normalUserReverifyCredentialPeriod");
                                period = Long.parseLong(normalUserReverifyCredentialPeriod);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (period > 0) {
                                long nowTime = System.currentTimeMillis();
                                long timeInForeground = SessionStore.getLastForegroundTime(getApplicationContext());
                                // A period of 0, which is what a parse failure leaves, never
                                // reaches this test, so a missing setting cannot lock the app.
                                if (timeInForeground > 0 && (nowTime - timeInForeground) >= period) {
                                    // Lock screen
                                    SessionStore.setAppInactive(getApplicationContext(), true);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This and the remaining lifecycle callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    public boolean isRunningFlag()
    {
        return isActivityVisible;
    }

    /**
     * Computed afresh from SessionStore on each call, with the checks in this order. Example: a
     * profile with no password but auth token "abc" passes the credential check; if the inactive
     * flag is set the result is DeviceInactive, otherwise a valid access token gives Linked and
     * anything else gives SessionInvalid.
     */
    public SessionState getSessionState()
    {
        // The wipe flag is checked before anything else, so it wins even when no profile is
        // stored.
        if (SessionStore.isNeedWipeDevice(getApplicationContext())) {
            return SessionState.DeviceNeedWipe;
        }

        ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
        if (profile == null) {
            return SessionState.Unlinked;
        }
        else {
            // Credentials count if both username and password are non-null, or if the auth token
            // is non-null.
            boolean normalEnv =
                    (profile.getUsername() != null && profile.getPassword() != null)
                            || profile.getAuthToken() != null;
            // Check credential
            if (!normalEnv) {
                return SessionState.Unlinked;
            }
            // Check lock flag
            else if (!TextUtils.isEmpty(profile.getAuthToken()) && SessionStore.isAppInactive(getApplicationContext())) {
                return SessionState.DeviceInactive;
            }
            // Check session info
            else if (profile.getAccessToken() != null && profile.getAccessToken().isValid()) {
                return SessionState.Linked;
            }
            else {
                // Invalid with existing credential
                return SessionState.SessionInvalid;
            }
        }
    }

    public boolean isDeviceChecked()
    {
        // Returns the stored need-auto-login flag, so onServiceConnected runs its
        // register-and-sync block only while the flag is false.
        return SessionStore.isNeedAutoLogin(getApplicationContext());
    }

    /**
     * Set from the user profile at login and cleared once the password has been changed; screens
     * check it before letting a linked session in.
     */
    public boolean isPasswordUpdateRequired()
    {
        return passwordUpdateRequired;
    }

    public void setPasswordUpdateRequired(boolean required)
    {
        // Only stored here, with no side effects.
        passwordUpdateRequired = required;
    }

    public void setCheckTime(boolean isNeed)
    {
        // Writes the persistent need-auto-login flag that onCreate, isDeviceChecked and
        // onServiceConnected all consult.
        SessionStore.setNeedAutoLogin(getApplicationContext(), isNeed);
    }

    /**
     * The profile is read before clearCurrentSession, which can make another stored account
     * current, so the notice carries the invalidated account's id. The connection is stopped
     * before the session objects are released.
     */
    public void notifyCredentialInvalid()
    {
        ConnectionProfile profile = SessionStore.getCurrentSessionInfo(this.getApplicationContext());
        stopConnection();
        clearCurrentSession();
        if (isForeground) {
            NotificationFactory.INSTANCE.notifySystemMessage(
                    this,
                    profile.getTbId(),
                    NotificationFactory.INSTANCE.getDefaultIntent(this.getApplicationContext()),
                    null,
                    getString(R.string.credential_invalid));
        }

        // The registered app listeners hear about the update whether or not the notice was posted.
        appListenerRegistry.notifyUpdate();

        DebugLog.logInfo("SSOHandler", "notifySSOCredentialInvalid");
    }

    /**
     * Returns false without side effects when the login permission is missing. Otherwise it stops
     * the current connection and returns true once the task has started; the login outcome arrives
     * later through appEventDispatcher.notifyChange on the main thread.
     */
    public boolean login(LoginRequest request, boolean getAuthToken, boolean autoLogin)
    {
        boolean allowed = PermissionHelper.INSTANCE.isGranted(getApplicationContext(), PermissionKind.Login);
        if (!allowed) {
            return false;
        }

        stopConnection();

        LoginTask task = new LoginTask(request, getAuthToken, autoLogin);
        task.execute();

        return true;
    }

    public void logout(int tbId, String udId, String token)
    {
        // Returns immediately. Any cleanup happens in the task's onPostExecute, and only if the
        // server reports success.
        LogoutTask task = new LogoutTask(tbId, udId, token);
        task.execute();
    }

    /**
     * Removes the current account and, if others remain, makes the one with the newest token
     * refresh time current. Example: accounts {7, 9, 12} with 9 current; 9 is removed, and if 12
     * refreshed later than 7, 12 becomes current with its token marked invalid. Finally the
     * session objects are released.
     */
    public void clearCurrentSession()
    {
        ConnectionProfile profile = SessionStore.getCurrentSessionInfo(this.getApplicationContext());

        SessionStore.clearCurrentSessionInfo(this.getApplicationContext());
        SessionStore.clearCurrentUser(this.getApplicationContext());

        HashMap<Integer, UserSessionHolder> accounts = SessionStore.getAccountsMap(this.getApplicationContext());
        // With no current profile nothing is removed, but the map is still stored again below.
        if (profile != null) {
            accounts.remove(profile.getTbId());
        }

        if (accounts.size() > 0) {
            ArrayList<UserSessionHolder> userSessionList = new ArrayList<>(accounts.values());
            // Sorts the remaining accounts by access token refresh time in descending order, so
            // index 0 is the newest.
            Collections.sort(userSessionList, new Comparator()
            {
                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareByLastTime((UserSessionHolder) o1, (UserSessionHolder) o2);
                }

                // Comparing time2 with time1 gives descending order. Refresh times of 100 and 200
                // put the account with 200 first.
                public int compareByLastTime(UserSessionHolder userSession1, UserSessionHolder userSession2)
                {
                    Date time1 = new Date(userSession1.getSessionInfo().getAccessToken().getLastRefreshTime());
                    Date time2 = new Date(userSession2.getSessionInfo().getAccessToken().getLastRefreshTime());
                    return time2.compareTo(time1);
                }
            });
            // Index 0 is the account with the newest refresh time after the descending sort.
            UserSessionHolder userSession = userSessionList.get(0);
            // The promoted account's token is marked invalid, so getSessionState reports
            // SessionInvalid for it rather than Linked until it signs in again.
            userSession.getSessionInfo().getAccessToken().setValid(false);

            SessionStore.setCurrentSessionInfo(this.getApplicationContext(), userSession.getSessionInfo());
            SessionStore.setCurrentUser(this.getApplicationContext(), userSession.getUser());
        }

        // The map is written back even when empty, which leaves no stored accounts at all.
        SessionStore.setAccountsMap(this.getApplicationContext(), accounts);

        if (messageStore != null) {
            messageStore.close();
            messageStore = null;
        }

        if (messageSender != null) {
            messageSender.release();
            messageSender = null;
        }

        if (socketMessageDispatcher != null) {
            socketMessageDispatcher.shutdown();
            socketMessageDispatcher = null;
        }

        if (cloudMessageHandler != null) {
            cloudMessageHandler.shutdown();
            cloudMessageHandler = null;
        }

        if (cacheUpdater != null) {
            cacheUpdater.shutdown();
            cacheUpdater = null;
        }

        // The event store is closed but its field is kept, so getActivityHelper returns a closed
        // store until initEventStore replaces it.
        if (eventStore != null) {
            eventStore.close();
        }

        DebugLog.logInfo(TAG, "Clear Current Session.");
    }

    /**
     * Returns null when there are no stored accounts. Otherwise it returns the account with the
     * newest access token refresh time.
     */
    public UserSessionHolder getLatestAccount()
    {
        ArrayList<UserSessionHolder> accounts = SessionStore.getAccounts(getApplicationContext());
        UserSessionHolder latestAccount = null;
        if (accounts != null && accounts.size() > 0) {
            // Sorts the list returned by SessionStore.getAccounts in place, newest refresh time
            // first, by the same rule as in clearCurrentSession.
            Collections.sort(accounts, new Comparator() {
                @Override
                public int compare(Object account1, Object account2)
                {
                    return compareByLastTime((UserSessionHolder) account1, (UserSessionHolder) account2);
                }

                public int compareByLastTime(UserSessionHolder account1, UserSessionHolder account2)
                {
                    Date time1 = new Date(account1.getSessionInfo().getAccessToken().getLastRefreshTime());
                    Date time2 = new Date(account2.getSessionInfo().getAccessToken().getLastRefreshTime());
                    return time2.compareTo(time1);
                }
            });
            latestAccount = accounts.get(0);
        }
        return latestAccount;
    }

    public void startSyncAccount(ConnectionProfile profile, SyncCallback callback)
    {
        // The task runs in the background; the callback, if any, receives the outcome on the main
        // thread.
        SyncAccountTask task = new SyncAccountTask(profile, callback);
        task.execute();
    }

    /**
     * Returns at once without a database. For each conversation, the messages findFailed returns
     * are set to final states: status 5 becomes 4, and statuses 2, 3 and 8 become 0, with friend
     * messages also marked read. Other statuses are left as they are, but the whole batch is still
     * written back.
     */
    public void loadPendingTransitionMessages()
    {
        if (messageStore == null) {
            return;
        }

        ArrayList<ChatMessage> transitionMessages;
        ArrayList<Conversation> sessions = messageStore.getAllConversations();
        for (Conversation session : sessions) {
            ChatKey target = new ChatKey(session.getConversationId(), session.isGroup());
            transitionMessages = messageStore.findFailed(target);
            if (transitionMessages != null && transitionMessages.size() > 0) {
                DebugLog.logInfo(TAG, "Load transition state messages in background: "
                        + target.getId() + "/" + target.isGroup() + "/" + transitionMessages.size());
                // Messages left in a transitional state get a final state
                for (ChatMessage msg : transitionMessages) {
                    switch (msg.getStatus()) {
                        case 5:
                            msg.setStatus(4);
                            break;
                        case 2:
                        case 3:
                        case 8:
                            msg.setStatus(0);
                            if (msg instanceof FriendMessage) {
                                ((FriendMessage)msg).setRead(true);
                            }
                            break;
                    }
                }
                messageStore.updateMessages(target, transitionMessages);
            }
        }
    }

    /**
     * Each pending socket message is resent through the service's current connection, checked
     * message by message. service itself is not null-checked, so this needs the service to be
     * bound; the logged count includes messages that were skipped.
     */
    public void loadPendingMessages()
    {
        if (messageStore == null) {
            return;
        }

        ArrayList<SocketMessage> pendingMessages = messageStore.getPendingMessages();
        for (SocketMessage msg : pendingMessages) {
            if (service.getConnection() != null) {
                service.getConnection().sendMessage(msg);
            }
        }

        DebugLog.logInfo(TAG, "Load pending messages in background: " + pendingMessages.size());
    }

    /**
     * Returns at once if the database or sender is missing. Unsent messages are resent in
     * conversation order with a 50 ms pause after each, so 20 messages take at least one second;
     * an interrupted pause is logged and the loop continues.
     */
    public void loadUnsentMessages()
    {
        if (messageStore == null || messageSender == null) {
            return;
        }

        ArrayList<OutgoingMessage> unsentMessages;
        ArrayList<Conversation> sessions = messageStore.getAllConversations();
        for (Conversation session : sessions) {
            ChatKey target = new ChatKey(session.getConversationId(), session.isGroup());
            unsentMessages = messageStore.findPendingOutgoing(target);
            if (unsentMessages != null && unsentMessages.size() > 0) {
                DebugLog.logInfo(TAG, "Load unsent messages in background: "
                        + target.getId() + "/" + target.isGroup() + "/" + unsentMessages.size());
                for (OutgoingMessage msg : unsentMessages) {
                    // Each resend passes false as its third argument.
                    messageSender.sendMessage(target, msg, false);
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Read by onActivityCreated and notifyCredentialInvalid.
     */
    public boolean isForegroundFlag()
    {
        return isForeground;
    }

    public void setForegroundFlag(boolean flag)
    {
        // The flag is stored and also forwarded to the live connection's setReconnecting, so the
        // two always change together.
        isForeground = flag;
        BaseConnection connection = getConnection();
        if (connection != null) {
            connection.setReconnecting(flag);
        }
    }

    /**
     * Returns null whenever the service is not bound, so every caller must handle a missing
     * connection.
     */
    public synchronized BaseConnection getConnection()
    {
        return (service != null) ? service.getConnection() : null;
    }

    public synchronized void startConnection(ConnectionProfile profile)
    {
        this.startConnection(profile, (ConnectionStateListener) null);
    }

    /**
     * A null profile is ignored. The method holds the lock only while it starts the worker;
     * connecting happens on that worker without the lock. The connection flag is 2 if the account
     * needs all containers and 1 otherwise, and that need is cleared right after service.connect,
     * so the full request is asked for only once.
     */
    public synchronized void startConnection(final ConnectionProfile profile, final ConnectionStateListener stateListener)
    {
        if (profile == null) {
            return;
        }

        Thread workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                if (service != null) {
                    int flag = SessionStore.isNeedCloudAllContainers(getApplicationContext(), profile.getTbId()) ? 2 : 1;
                    ConnectionConfig config = new ConnectionConfig(profile.isSslEnabled(), true, true, flag);
                    BaseConnection connection = service.connect(profile, config);
                    SessionStore.setNeedCloudAllContainers(getApplicationContext(), profile.getTbId(), false);
                    if (connection != null) {
                        // All listeners are added before connect(), so no message or state event
                        // from the new connection is missed. The message listener comes first,
                        // then the state dispatcher, the sender's listener and finally the
                        // caller's listener.
                        connection.addMessageListener(connectionListener);
                        connection.addStateListener(connectionStateDispatcher);
                        if (messageSender != null) {
                            connection.addStateListener(messageSender.getListener());
                        }
                        if (stateListener != null) {
                            connection.addStateListener(stateListener);
                        }
                        connection.connect();
                    }
                }
                else {
                    // With no bound service nothing is connected, and the caller's listener never
                    // hears back.
                    DebugLog.logWarning(TAG, "Try to start TBConnection when TeamworkService is not ready.");
                }
            }
        });
        workerThread.start();
    }

    /**
     * A ready connection is reconnected in place. A connection that is not ready is first given
     * handleError(null) and then replaced through startConnection with the current profile, as is
     * the case where no connection exists.
     */
    public synchronized void restartConnection(final ConnectionStateListener stateListener)
    {
        Thread workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                BaseConnection connection = getConnection();
                if (connection != null) {
                    if (connection.isReady()) {
                        connection.reconnect();
                    }
                    else {
                        connection.handleError(null);
                        ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                        startConnection(profile, stateListener);
                    }
                }
                else {
                    ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                    startConnection(profile, stateListener);
                }
            }
        });
        workerThread.run();
    }

    /**
     * Does nothing when no service or no connection exists; otherwise the service pauses its
     * connection.
     */
    public synchronized void pauseConnection()
    {
        if (service != null && service.getConnection() != null) {
            service.pauseConnection();
        }
    }

    /**
     * Does nothing when no service or no connection exists. login, logout and
     * notifyCredentialInvalid call it before changing the session.
     */
    public synchronized void stopConnection()
    {
        if (service != null && service.getConnection() != null) {
            service.stopConnection();
        }
    }

    /**
     * Resolves the sender's display name and, for groups, the group name (either may stay null),
     * formats the text, saves the notification with the current time, and posts it with a deep
     * link into the chat.
     */
    public void notifyNewMessage(ConnectionProfile profile, ChatKey target, ChatMessage message)
    {
        int senderId = message.getSenderId();
        int conversationId = target.getId();
        boolean isGroup = target.isGroup();

        UserConfig userConfig = getSessionStore().getUserConfig(profile.getTbId());
        Contact senderContact = getMessageStore().getContact(profile, userConfig, message.getSenderId(), true);
        String senderName = null;
        if (senderContact != null) {
            senderName = senderContact.getDisplayName();
        }

        String groupName = null;
        if (isGroup) {
            GroupConfig groupConfig = getSessionStore().getGroupConfig(profile.getTbId());
            Group group = getGroupStore().getGroup(profile, groupConfig, conversationId, true);
            if (group != null) {
                groupName = group.getName();
            }
        }

        String messageContent = NotificationMessageFormatter.formatMessage(getApplicationContext(), message, target, senderName);

        JSONObject extras = new JSONObject();
        try {
            extras.put("messageContent", messageContent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Save notification
        ChatMessageNotification notification = new ChatMessageNotification(profile.getTbId(),
                senderId,
                conversationId,
                isGroup,
                senderName,
                groupName,
                new Date().getTime(),
                extras,
                message.getMessageId(),
                message.getStatus(),
                null);
        getNotificationHelper().saveNotification(notification);

        // Build show chat activity intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        // Example: group conversation 305 gives the params "305" and "true", which are encoded
        // into the navigation URL carried as an extra.
        HashMap<String, String> params = new HashMap<>();
        params.put("chatActivityChatSessionTbId", Integer.toString(conversationId));
        params.put("chatActivityChatSessionIsGroup", Boolean.toString(isGroup));
        String navigationUrl = DeepLinkHandler.buildNavigationUrl(profile.getTbId(), "ChatActivity", params);
        Intent notificationIntent = new Intent(this.getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationUrl);
        stackBuilder.addNextIntent(notificationIntent);
        // The notification id is used as the request code, so each notification gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent that already
        // exists for that id.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notification.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Generate and show notification
        NotificationFactory.INSTANCE.notifyChatMessage(this, profile, notification, pendingIntent);

        DebugLog.logInfo(TAG, "Notification[Teamwork][NormalMessage][" + profile.getTbId() + "][" + senderId + "/" + senderName + "]: " + messageContent);
    }

    /**
     * Rebuilds an existing message notification. A message with status 6 shows the recall text; on
     * API levels below 24, group messages are prefixed with the sender, as in "Alice: " followed
     * by that text. The stored record is updated with a time of 0.
     */
    public void updateMessageNotification(ConnectionProfile profile, ChatKey target, ChatMessage message)
    {
        int senderId = message.getSenderId();
        int conversationId = target.getId();
        boolean isGroup = target.isGroup();

        UserConfig userConfig = getSessionStore().getUserConfig(profile.getTbId());
        Contact senderContact = getMessageStore().getContact(profile, userConfig, message.getSenderId(), true);
        String senderName = null;
        if (senderContact != null) {
            senderName = senderContact.getDisplayName();
        }

        String groupName = null;
        if (isGroup) {
            GroupConfig groupConfig = getSessionStore().getGroupConfig(profile.getTbId());
            Group group = getGroupStore().getGroup(profile, groupConfig, conversationId, true);
            if (group != null) {
                groupName = group.getName();
            }
        }

        String messageContent;
        if (message.getStatus() == 6) {
            if (DeviceUtil.getSdkVersion() >= 24) {
                messageContent = getString(R.string.Recall_Message_Friend);
            }
            else {
                messageContent = getString(R.string.Recall_Message_Friend);
                if (isGroup) {
                    messageContent = senderName + ": " + messageContent;
                }
            }
        }
        else {
            messageContent = NotificationMessageFormatter.formatMessage(getApplicationContext(), message, target, senderName);
        }

        JSONObject extras = new JSONObject();
        try {
            extras.put("messageContent", messageContent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Update notification
        ChatMessageNotification notification = new ChatMessageNotification(profile.getTbId(),
                senderId,
                conversationId,
                isGroup,
                senderName,
                groupName,
                0L,
                extras,
                message.getMessageId(),
                message.getStatus(),
                null);
        // The saved record is updated before it is shown again, so the stored notification and the
        // posted one match.
        getNotificationHelper().updateNotification(notification);

        // Build show chat activity intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        HashMap<String, String> params = new HashMap<>();
        params.put("chatActivityChatSessionTbId", Integer.toString(conversationId));
        params.put("chatActivityChatSessionIsGroup", Boolean.toString(isGroup));
        String navigationUrl = DeepLinkHandler.buildNavigationUrl(profile.getTbId(), "ChatActivity", params);
        Intent notificationIntent = new Intent(this.getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", navigationUrl);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notification.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Below API 24 the notification is reposted only if it still belongs to the latest saved
        // message; on 24 and above it is always reposted.
        if (DeviceUtil.getSdkVersion() < 24) {
            // Only refresh when this message is still the latest notification
            ChatMessageNotification latestNotification = getNotificationHelper().findLatestNotification();
            // The message ids are compared with longValue(), so their values are compared rather
            // than the boxed object references.
            if (latestNotification != null && latestNotification.getMessageId().longValue() == message.getMessageId().longValue()) {
                NotificationFactory.INSTANCE.notifyChatMessage(this, profile, notification, pendingIntent);
            }
        }
        else {
            NotificationFactory.INSTANCE.notifyChatMessage(this, profile, notification, pendingIntent);
        }

        DebugLog.logInfo(TAG, "Notification[Teamwork][NormalMessage][" + profile.getTbId() + "][" + senderId + "/" + senderName + "]: " + messageContent);
    }

    /**
     * Creates the six dispatchers, each bound to this application. It is called once in onCreate,
     * before the session objects that register two of them as listeners.
     */
    private void initHandlers()
    {
        appEventDispatcher = new AppEventDispatcher(this);
        appListenerRegistry = new AppListenerRegistry(this);
        connectionStateDispatcher = new ConnectionStateDispatcher(this);
        changeDispatcher = new ChangeDispatcher(this);
        messageListenerHub = new MessageListenerHub(this);
        // the hub is the app's listener of delivered messages: it raises their notifications
        changeDispatcher.addListener(messageListenerHub);
        eventDispatcher = new EventDispatcher(this);
    }

    /**
     * As with the managers, these getter names do not match their types. getSsoHandler gives the
     * AppEventDispatcher, getLoginHandler the AppListenerRegistry, getSsoAuthHandler the
     * ConnectionStateDispatcher, getSyncHandler the ChangeDispatcher, getLogoutHandler the
     * MessageListenerHub and getNotifyHandler the EventDispatcher.
     */
    public AppEventDispatcher getSsoHandler()
    {
        return appEventDispatcher;
    }

    public AppListenerRegistry getLoginHandler()
    {
        return appListenerRegistry;
    }

    public ConnectionStateDispatcher getSsoAuthHandler()
    {
        return connectionStateDispatcher;
    }

    public ChangeDispatcher getSyncHandler()
    {
        return changeDispatcher;
    }

    public MessageListenerHub getLogoutHandler()
    {
        return messageListenerHub;
    }

    public EventDispatcher getNotifyHandler()
    {
        return eventDispatcher;
    }

    /**
     * getSessionState returns every value except DeviceUnsafe.
     */
    public enum SessionState
    {
        DeviceNeedWipe,
        DeviceUnsafe,
        DeviceInactive,
        Linked,
        SessionInvalid,
        Unlinked
    }

    /**
     * The constructor runs on the calling thread and adds parameters to the given request itself.
     * The flags are added as "true" or "false", and when any accounts are stored their ids are
     * added as a JSON array.
     */
    class LoginTask extends AsyncTask<Void, Void, LoginResult>
    {
        private LoginRequest request;
        private boolean autoLogin;

        public LoginTask(LoginRequest request, boolean getAuthToken, boolean autoLogin)
        {
            this.request = request;
            this.request.putParam("getAuthToken", Boolean.toString(getAuthToken));
            this.request.putParam("autoLogin", Boolean.toString(autoLogin));

            ArrayList<UserSessionHolder> accounts = SessionStore.getAccounts(getApplicationContext());
            if (accounts.size() > 0) {
                this.request.putParam("accounts", toAccountsJson(accounts));
            }

            this.autoLogin = autoLogin;
        }

        @Override
        protected LoginResult doInBackground(Void... params)
        {
            // The login call is made off the main thread, against the "api/login" endpoint, and
            // LoginRetrier handles the attempts.
            ApiLoginExecutor apiExecutor = new ApiLoginExecutor(getApplicationContext(), ApiUrls.buildUrl("api/login"));
            return LoginRetrier.login(request, apiExecutor);
        }

        @Override
        protected void onPostExecute(LoginResult result)
        {
            // Runs on the main thread and passes both the request and the result, which may be a
            // failure, to the app event dispatcher.
            appEventDispatcher.notifyChange(request, result);
        }

        /**
         * Only the tbIds are sent. Example: accounts with ids 7 and 12 give "[7,12]".
         */
        private String toAccountsJson(ArrayList<UserSessionHolder> accounts)
        {
            JSONArray array = new JSONArray();
            for (UserSessionHolder account : accounts) {
                array.put(account.getSessionInfo().getTbId());
            }
            return array.toString();
        }
    }

    /**
     * Logs out one account on the server. clientType is fixed at "1", the udId parameter is the
     * device UUID, the constructor's udId goes under appKey, and the token is sent only when it is
     * non-empty.
     */
    class LogoutTask extends AsyncTask<Void, Void, BaseAPIResponse>
    {
        private int tbId;
        private String udId;
        private String token;

        public LogoutTask(int tbId, String udId, String token) {
            this.tbId = tbId;
            this.udId = udId;
            this.token = token;
        }

        @Override
        protected BaseAPIResponse doInBackground(Void... voids)
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("clientType", "1");
            params.put("udId", DeviceUtil.getDeviceUuid(getApplicationContext()));
            params.put("tbId", Integer.toString(tbId));
            params.put("appKey", udId);
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
            return ApiHelper.post(ApiUrls.buildUrl("api/user/logout"), params);
        }

        @Override
        protected void onPostExecute(BaseAPIResponse result) {

            // Local cleanup happens only on success. The current account is stopped and cleared;
            // any other account is just removed from the stored map, and with no current profile
            // nothing is removed. All posted notifications are cancelled in either case.
            if (result != null && result.isSuccess()) {
                ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                if (profile != null) {
                    if (tbId == profile.getTbId()) {
                        stopConnection();
                        clearCurrentSession();
                    } else {
                        HashMap<Integer, UserSessionHolder> accounts = SessionStore.getAccountsMap(getApplicationContext());
                        accounts.remove(tbId);
                        SessionStore.setAccountsMap(getApplicationContext(), accounts);
                    }
                }
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
                DebugLog.logInfo(TAG, "Logout Async Success.");
            }

            // Runs whatever the outcome, so listeners also receive failed results, including null.
            appEventDispatcher.notifyEvent(result);
        }
    }

    /**
     * Runs a full sync. The config step must succeed before the network step, and the network step
     * must succeed before the rest. The group, user and file steps each run even if an earlier one
     * of them fails, and any failure makes the result false. The payment result is ignored. Any
     * exception also yields false.
     */
    class SyncAccountTask extends AsyncTask<Void, Void, Boolean>
    {
        private ConnectionProfile profile;
        private SyncCallback callback;

        public SyncAccountTask(ConnectionProfile profile, SyncCallback callback) {
            this.profile = profile;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean result = true;
            boolean success = true;

            try {
                // Close storage
                closeStores();

                // Reload application config
                String sessionInfoJson = ServiceLocator.getDataStore().toJson(profile);

                ConfigManager configManager = getSessionStore();
                Bundle configBundle = new Bundle();
                configBundle.putBoolean("EXTRA_IS_FULL_SYNC", true);
                configBundle.putString("EXTRA_SESSION_INFO", sessionInfoJson);
                Bundle configResultBundle = configManager.applyResult(configBundle);
                // A step counts as successful only if a result bundle comes back with
                // UPDATE_SUCCESS set to true. A null bundle or a missing key counts as failure.
                success = configResultBundle != null && configResultBundle.getBoolean("UPDATE_SUCCESS");

                if (!success) {
                    result = false;
                }
                else {
                    AppConfig appConfig = configManager.getApplicationConfig(profile.getTbId());
                    NetworkConfig networkConfig = configManager.getNetworkConfig(profile.getTbId());
                    GroupConfig groupConfig = configManager.getGroupConfig(profile.getTbId());
                    UserConfig userConfig = configManager.getUserConfig(profile.getTbId());
                    // All four per-account configs must exist after the config update, because
                    // each later step serialises one of them.
                    if (appConfig == null || networkConfig == null || groupConfig == null || userConfig == null) {
                        result = false;
                    }
                    else {
                        // Reload contacts
                        Bundle networkBundle = new Bundle();
                        networkBundle.putBoolean("EXTRA_IS_FULL_SYNC", true);
                        networkBundle.putString("EXTRA_SESSION_INFO", sessionInfoJson);
                        String networkConfigJson = ServiceLocator.getDataStore().toJson(networkConfig);
                        networkBundle.putString("EXTRA_NETWORK_CONFIG", networkConfigJson);
                        Bundle networkResultBundle = getContactStore().applyResult(networkBundle);
                        success = networkResultBundle != null && networkResultBundle.getBoolean("UPDATE_SUCCESS");
                        if (!success) {
                            result = false;
                        }
                        else {
                            // Reload groups
                            Bundle groupBundle = new Bundle();
                            groupBundle.putBoolean("EXTRA_IS_FULL_SYNC", true);
                            groupBundle.putString("EXTRA_SESSION_INFO", sessionInfoJson);
                            String groupConfigJson = ServiceLocator.getDataStore().toJson(groupConfig);
                            groupBundle.putString("EXTRA_GROUP_CONFIG", groupConfigJson);
                            Bundle groupResultBundle = getGroupStore().applyResult(groupBundle);
                            boolean groupSuccess = groupResultBundle != null && groupResultBundle.getBoolean("UPDATE_SUCCESS");

                            // Reload users of the session
                            ArrayList<Integer> contactList = getContactStore().getNetworkUserIds(profile.getTbId());
                            // Makes sure the user list includes the account's own id. Example:
                            // network ids [3, 5] for tbId 7 become [3, 5, 7]. The list returned by
                            // the network manager is changed in place.
                            if (contactList.size() == 0 || !contactList.contains(profile.getTbId())) {
                                contactList.add(profile.getTbId());
                            }
                            Bundle userBundle = new Bundle();
                            userBundle.putBoolean("EXTRA_IS_FULL_SYNC", true);
                            userBundle.putString("EXTRA_SESSION_INFO", sessionInfoJson);
                            String userConfigJson = ServiceLocator.getDataStore().toJson(userConfig);
                            userBundle.putString("EXTRA_USER_CONFIG", userConfigJson);
                            userBundle.putIntegerArrayList("EXTRA_CONTACT_IDS_LIST", contactList);
                            Bundle userResultBundle = getMessageStore().applyResult(userBundle);
                            boolean userSuccess = userResultBundle != null && userResultBundle.getBoolean("UPDATE_SUCCESS");

                            // Reload file cluster
                            Bundle fileBundle = new Bundle();
                            fileBundle.putBoolean("EXTRA_IS_FULL_SYNC", true);
                            fileBundle.putString("EXTRA_SESSION_INFO", sessionInfoJson);
                            Bundle fileResultBundle = getFileStore().applyResult(fileBundle);
                            boolean fileSuccess = fileResultBundle != null && fileResultBundle.getBoolean("UPDATE_SUCCESS");

                            // Reload payment settings (the main screen's drawer offers the payment centre by them)
                            getCacheStore().applyResult(fileBundle);

                            // Clean up cache
                            Date now = new Date();

                            // Notification Avatar Cache
                            try {
                                // Removes avatar entries older than MAX_AGE_MS, deleting each
                                // one's file as well as its map entry. An entry exactly at that
                                // age is kept. The cache is written back only if it had entries,
                                // and a failure here does not affect the sync result.
                                HashMap<String, NotificationAvatarCache.CacheEntry> avatarCache
                                    = NotificationAvatarCache.readCache(getApplicationContext(), profile.getTbId());
                                if (avatarCache != null && avatarCache.size() > 0) {
                                    DebugLog.logInfo("NotificationAvatarCache", "Avatar Cache Size: Before cleanup = " + avatarCache.size());
                                    Iterator<HashMap.Entry<String, NotificationAvatarCache.CacheEntry>> iterator = avatarCache.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        HashMap.Entry<String, NotificationAvatarCache.CacheEntry> item = iterator.next();
                                        String key = item.getKey();
                                        NotificationAvatarCache.CacheEntry cache = item.getValue();
                                        long age = now.getTime() - cache.getTime().getTime();
                                        if (age > NotificationAvatarCache.MAX_AGE_MS) {
                                            String filePath = cache.getPath();
                                            File avatarFile = new File(filePath);
                                            if (avatarFile.exists()) {
                                                avatarFile.delete();
                                            }
                                            iterator.remove();
                                            DebugLog.logInfo("NotificationAvatarCache", "Avatar Cache Expire: " + key + "/" + filePath);
                                        }
                                    }
                                    DebugLog.logInfo("NotificationAvatarCache", "Avatar Cache Size: After cleanup = " + avatarCache.size());
                                    NotificationAvatarCache.writeCache(getApplicationContext(), profile.getTbId(), avatarCache);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Avatar Color Cache
                            try {
                                // The same pruning rule is applied with CACHE_DURATION, but only
                                // map entries are removed; no files are deleted.
                                HashMap<String, ColorStorage.CacheEntry> avatarColorCache
                                        = ColorStorage.readColorMap(getApplicationContext(), profile.getTbId());
                                if (avatarColorCache != null && avatarColorCache.size() > 0) {
                                    DebugLog.logInfo("AvatarColorCache", "Avatar Color Cache Size: Before cleanup = " + avatarColorCache.size());
                                    Iterator<HashMap.Entry<String, ColorStorage.CacheEntry>> iterator = avatarColorCache.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        HashMap.Entry<String, ColorStorage.CacheEntry> item = iterator.next();
                                        String key = item.getKey();
                                        ColorStorage.CacheEntry cache = item.getValue();
                                        long age = now.getTime() - cache.getCacheDate().getTime();
                                        if (age > ColorStorage.CACHE_DURATION) {
                                            iterator.remove();
                                            DebugLog.logInfo("AvatarColorCache", "Avatar Color Cache Expire: " + key);
                                        }
                                    }
                                    DebugLog.logInfo("AvatarColorCache", "Avatar Color Cache Size: After cleanup = " + avatarColorCache.size());
                                    ColorStorage.writeColorMap(getApplicationContext(), profile.getTbId(), avatarColorCache);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Checked after both cache cleanups, so the caches are pruned even
                            // when the group, user or file step failed.
                            if (!groupSuccess || !userSuccess || !fileSuccess) {
                                result = false;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A null callback is allowed, and the result is then dropped.
            if (callback != null) {
                callback.onSyncCompleted(result);
            }
        }
    }

    /**
     * Receives the boolean from SyncAccountTask.doInBackground, on the main thread.
     */
    public interface SyncCallback
    {
        void onSyncCompleted(boolean success);
    }
}
