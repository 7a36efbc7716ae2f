/*
 * Applies one real-time provisioning message: it decodes the message's extra bytes as UTF-8 JSON
 * and gives each manager the section stored under that manager's getName key. Sections are applied
 * in a fixed order with config first, because the network, group and contact steps read their
 * configs from the config manager after its own section has been applied. When a network update
 * succeeds and reports new networks or user IDs, those users' contacts are saved as well. An entry
 * in the contact section keyed by the session user's own ID updates the stored current user.
 * Successful results are then broadcast locally and a receipt is sent.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask implements Runnable {
    private SyncManager manager;
    private ConnectionProfile session;
    private SocketMessage message;

    public SyncTask(SyncManager manager, ConnectionProfile session, SocketMessage message) {
        this.manager = manager;
        this.session = session;
        this.message = message;
    }

    @Override
    public void run() {
        // Only status 40 messages are processed; any other message is logged and dropped with no
        // receipt.
        if (message.getStatus() != 40) {
            DebugLog.logError(TAG, "Sync Error: Message Type != 40");
            return;
        }

        // A status 40 message must be an ExtendedMessage, or this cast throws ClassCastException
        // on the executor thread.
        byte[] data = ((ExtendedMessage) message).getExtra();

        if (data == null) {
            DebugLog.logError(TAG, "Sync Error: Message Data == null");
            return;
        }

        JSONObject provisioningJO = null;

        // A bad encoding or malformed JSON is only printed; provisioningJO stays null and the
        // check below ends the task with no receipt.
        try {
            provisioningJO = new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (provisioningJO == null) {
            DebugLog.logError(TAG, "Sync Error: ProvisioningJO == null");
            return;
        }

        try {
            // toString(3) indents the log output by three spaces; its JSONException is only
            // printed and the sync goes on.
            DebugLog.logInfo(TAG, "Real-Time Provisioning: " + provisioningJO.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ConfigManager configManager = manager.getProvisionManager();
        Bundle resultConfig = null;
        // optJSONObject returns null when the key is missing or does not hold an object, and that
        // skips this manager.
        JSONObject configJO = provisioningJO.optJSONObject(configManager.getName());

        if (configJO != null) {
            Bundle bundle = new Bundle();
            // Every bundle carries the session as JSON from StoreHolder's store and marks the sync
            // as partial, not full.
            bundle.putString("EXTRA_SESSION_INFO", StoreHolder.getStore().toJson(session));
            bundle.putBoolean("EXTRA_IS_FULL_SYNC", false);
            bundle.putString("EXTRA_PROVISION_JSON", configJO.toString());

            resultConfig = configManager.applyResult(bundle);
        }

        NetworkManager networkManager = manager.getNetworkManager();
        Bundle resultNetwork = null;
        JSONObject networkJO = provisioningJO.optJSONObject(networkManager.getName());

        if (networkJO != null) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SESSION_INFO", StoreHolder.getStore().toJson(session));
            // The network config is serialized here, after the config step above has run.
            bundle.putString("EXTRA_NETWORK_CONFIG", StoreHolder.getStore().toJson(configManager.getNetworkConfig(session.getTbId())));
            bundle.putBoolean("EXTRA_IS_FULL_SYNC", false);
            bundle.putString("EXTRA_PROVISION_JSON", networkJO.toString());

            resultNetwork = networkManager.applyResult(bundle);
        }

        GroupManager groupManager = manager.getGroupManager();
        Bundle resultGroup = null;
        JSONObject groupJO = provisioningJO.optJSONObject(groupManager.getName());

        if (groupJO != null) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SESSION_INFO", StoreHolder.getStore().toJson(session));
            bundle.putString("EXTRA_GROUP_CONFIG", StoreHolder.getStore().toJson(configManager.getGroupConfig(session.getTbId())));
            bundle.putBoolean("EXTRA_IS_FULL_SYNC", false);
            bundle.putString("EXTRA_PROVISION_JSON", groupJO.toString());

            resultGroup = groupManager.applyResult(bundle);
        }

        ContactManager contactManager = manager.getContactManager();
        Bundle resultContact = null;
        JSONObject contactJO = provisioningJO.optJSONObject(contactManager.getName());

        if (contactJO != null) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SESSION_INFO", StoreHolder.getStore().toJson(session));
            bundle.putString("EXTRA_USER_CONFIG", StoreHolder.getStore().toJson(configManager.getUserConfig(session.getTbId())));
            bundle.putBoolean("EXTRA_IS_FULL_SYNC", false);
            bundle.putString("EXTRA_PROVISION_JSON", contactJO.toString());

            resultContact = contactManager.applyResult(bundle);
        }

        // Gathers user IDs that have become visible: every member of each newly added network,
        // plus any new user IDs in the network result. The set removes duplicates, so a user in
        // two new networks is saved once.
        Set<Integer> visibleUsers = new HashSet<>();

        if ((resultNetwork != null) && (resultNetwork.getBoolean("UPDATE_SUCCESS"))) {
            Bundle resultBundle = resultNetwork.getBundle("UPDATE_RESULT_BUNDLE");

            if (resultBundle != null) {
                ArrayList<Integer> newNIDs = resultBundle.getIntegerArrayList("NETWORK_NEW_NIDS");

                if ((newNIDs != null) && (newNIDs.size() > 0)) {
                    // New network IDs that are not in the map are skipped.
                    ConcurrentHashMap<Integer, Network> map = networkManager.getNetworkMap(session.getTbId());

                    for (Integer nid : newNIDs) {
                        Network network = map.get(nid);

                        if (network != null) {
                            visibleUsers.addAll(network.getMembersList().keySet());
                        }
                    }
                }

                ArrayList<Integer> newUIDs = resultBundle.getIntegerArrayList("NETWORK_NEW_UIDS");

                if (newUIDs != null && newUIDs.size() > 0) {
                    visibleUsers.addAll(newUIDs);
                }
            }
        }

        if (visibleUsers.size() > 0) {
            // A failed save only logs a warning; it does not stop the task and is never broadcast.
            if (contactManager.saveContacts(session, configManager.getUserConfig(session.getTbId()), visibleUsers)) {
                DebugLog.logInfo("ContactManager", "Extra Contact Sync Success.");
            } else {
                DebugLog.logWarning("ContactManager", "Extra Contact Sync Fail.");
            }
        }

        UserSyncManager userManager = manager.getUserManager();
        Bundle resultUser = null;
        // Reads the same section as the contact step above, then takes the entry keyed by the
        // session user's ID as text, for example "12" for user 12.
        JSONObject contactsJO = provisioningJO.optJSONObject(contactManager.getName());

        if (contactsJO != null) {
            JSONObject userJO = contactsJO.optJSONObject(Integer.toString(session.getTbId()));

            if (userJO != null) {
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_SESSION_INFO", StoreHolder.getStore().toJson(session));
                bundle.putBoolean("EXTRA_IS_FULL_SYNC", false);
                bundle.putString("EXTRA_PROVISION_JSON", userJO.toString());

                resultUser = userManager.applyResult(bundle);

                if ((resultUser != null) && (resultUser.getBoolean("UPDATE_SUCCESS"))) {
                    // The reloaded user becomes the current user and is also put into that user's
                    // accounts-map entry, then the whole map is stored again.
                    User user = userManager.loadUser(session.getTbId());

                    SessionStore.setCurrentUser(manager.getContext(), user);

                    HashMap<Integer, UserSessionHolder> map = SessionStore.getAccountsMap(manager.getContext());
                    // This local variable hides the session field, so the key is read from
                    // this.session explicitly.
                    UserSessionHolder session = map.get(this.session.getTbId());

                    if (session != null) {
                        session.setUser(user);
                    }

                    SessionStore.setAccountsMap(manager.getContext(), map);
                }
            }
        }

        // Broadcasts follow the order of the updates; a null or failed result sends nothing.
        broadcastResult(resultConfig);
        broadcastResult(resultNetwork);
        broadcastResult(resultGroup);
        broadcastResult(resultContact);
        broadcastResult(resultUser);

        // The receipt is sent even when every section was missing or failed, but not when the task
        // ended early above.
        manager.sendMessage(message);
    }

    /**
     * Sends a local broadcast whose action is named by the result bundle, adding the
     * UPDATE_RESULT_BUNDLE extras when present. A missing action string gives an Intent with no
     * action.
     */
    private void broadcastResult(Bundle result) {
        if (result == null) {
            return;
        }

        if (result.getBoolean("UPDATE_SUCCESS")) {
            String action = result.getString("REALTIME_PROVISIONING_INTENT_ACTION");
            Intent broadcast = new Intent(action);
            Bundle bundle = result.getBundle("UPDATE_RESULT_BUNDLE");

            if (bundle != null) {
                broadcast.putExtras(bundle);
            }

            LocalBroadcastManager.getInstance(manager.getContext()).sendBroadcast(broadcast);

            DebugLog.logInfo(TAG, "Broadcast: " + action);
        }
    }

    private static final String TAG = "DataSyncManager";
}
