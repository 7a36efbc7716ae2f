/*
 * Holds the managers that real-time sync needs and runs each incoming sync message as a SyncTask
 * on one background thread. Because there is only one thread, tasks run one at a time in the order
 * they were submitted. Tasks reach the managers and the context through the getters here, and call
 * sendMessage at the end to send a receipt over the service's connection. The service is read from
 * the application object on each call and may be absent.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.base.service.TeamworkService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncManager {
    private Context context;
    private ConfigManager provisionManager;
    private NetworkManager networkManager;
    private GroupManager groupManager;
    private ContactManager contactManager;
    private UserSyncManager userManager;
    private TeamworkApplication application;
    private ExecutorService executor;

    public SyncManager(Context context, TeamworkApplication application, ConfigManager provisionManager, NetworkManager networkManager, GroupManager groupManager, ContactManager contactManager, UserSyncManager userManager) {
        this.context = context;
        this.application = application;
        this.provisionManager = provisionManager;
        this.networkManager = networkManager;
        this.groupManager = groupManager;
        this.contactManager = contactManager;
        this.userManager = userManager;

        // A single thread means two sync tasks never apply updates at the same time.
        this.executor = Executors.newSingleThreadExecutor();
    }

    public Context getContext() {
        return context;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public ConfigManager getProvisionManager() {
        return provisionManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public UserSyncManager getUserManager() {
        return userManager;
    }

    public TeamworkService getService() {
        // Returns null when no application object was given or when it has no service.
        TeamworkService service = null;
        if (application != null) {
            service = application.getService();
        }

        return service;
    }

    /* ****************************************Executor ************************************************ */
    public void submitSync(ConnectionProfile session, SocketMessage message) {
        // Returns at once; the task runs later on the executor thread. After shutdownExecutor the
        // executor rejects new tasks with RejectedExecutionException.
        SyncTask task = new SyncTask(this, session, message);
        executor.submit(task);
    }

    public void shutdownExecutor() {
        // Tasks already queued still run, but no new ones are accepted.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public void sendMessage(SocketMessage message) {
        // The receipt is a new, partial copy set to status 41, and the message passed in is left
        // unchanged.
        SocketMessage receipt = copyMessage(message);
        receipt.setStatus((short) 41);

        // getService is called again each time; with no service or no connection the receipt is
        // dropped without notice.
        if (getService() != null && getService().getConnection() != null) {
            getService().getConnection().sendMessage(receipt);
        }
    }

    /**
     * Copies id, session ID, kind, both fractions, serial number, page count and creation time.
     * The sort key is always set to 1, and everything else, including status, keeps the new
     * object's defaults.
     */
    private static SocketMessage copyMessage(SocketMessage message2) {
        SocketMessage original = new SocketMessage();
        original.setId(message2.getId());
        original.setSessionId(message2.getSessionId());
        original.setKind(message2.getKind());
        original.setFractionX(message2.getFractionX());
        original.setFractionY(message2.getFractionY());
        original.setSerialNumber(message2.getSerialNumber());
        original.setPageCount(message2.getPageCount());
        original.setSortKey(1);
        original.setCreatedAt(message2.getCreatedAt());
        return original;
    }
}
