/*
 * Keeps a per-account cache of networks and their members, saved as a JSON file, and updates it
 * from provisioning sync requests. applyResult either fetches every network from the API again and
 * rewrites the file (full sync), or applies per-field changes from a provisioning JSON to cached
 * networks and fetches the unknown ones (incremental). It then reports the affected ids in a
 * result bundle. The networks cache is loaded lazily by getNetworkMap and shared by every reader,
 * while tempNetworks holds networks fetched on request that are never written to the file. Each
 * network's member map, from user id to an integer that serves as both status and role, drives the
 * active-network and recipient queries.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NetworkManager extends ProvisioningUpdater {

    /* Exposed Data Model */
    // Action reported in the sync result bundle
    public static final String UPDATE_ACTION = "NETWORK_UPDATE_ACTION";
    /* Update Result Bundle */
    public static final String UPDATE_ALL = "NETWORK_UPDATE_ALL"; // Boolean: whether is full sync
    /**
     * Ids of networks that were not cached and were requested from the API; on incremental sync
     * this is filled even when the fetch returned an empty map.
     */
    public static final String NEW_NIDS = "NETWORK_NEW_NIDS"; // IntegerArrayList
    /**
     * User ids newly added as members of networks that were already cached; because this is a
     * list, a user who joins two networks appears twice.
     */
    public static final String NEW_UIDS = "NETWORK_NEW_UIDS"; // IntegerArrayList
    /**
     * Every network touched: cached ones that had a JSON object entry, plus every network that was
     * requested.
     */
    public static final String UPDATE_NIDS = "NETWORK_UPDATE_NIDS"; // IntegerArrayList

    public static final String NETWORK_TYPE = "network";
    // Extras of the sync request
    public static final String SESSION_INFO_EXTRA = "EXTRA_SESSION_INFO"; // ConnectionProfile
    public static final String NETWORK_CONFIG_EXTRA = "EXTRA_NETWORK_CONFIG"; // NetworkConfig

    /* Internal Data Model */
    private static final String NETWORK_MAP_FILE = "networkmap.json";

    /**
     * Lazily loaded cache of the saved network map, keyed by network id; null means it is not
     * loaded yet.
     */
    private ConcurrentHashMap<Integer, Network> networks;
    /**
     * Networks fetched on request with saveInMemory set; only getNetwork reads them, after a miss
     * in networks, and they are never written to the file.
     */
    private ConcurrentHashMap<Integer, Network> tempNetworks;

    public NetworkManager(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NETWORK_TYPE;
    }

    @Override
    public Bundle applyResult(Bundle extras) {
        if (extras == null) {
            DebugLog.logError("NetworkManager", "Sync Error: extras null.");
            return buildResultBundle(UPDATE_ACTION);
        }
        // An absent EXTRA_IS_FULL_SYNC reads as false, so a bundle without it takes the
        // incremental path.
        boolean isFullSync = extras.getBoolean("EXTRA_IS_FULL_SYNC");
        String strSessionInfo = extras.getString(SESSION_INFO_EXTRA);
        String strNetworkConfig = extras.getString(NETWORK_CONFIG_EXTRA);
        // Both extras must be non-empty before parsing; every error path returns
        // buildResultBundle(UPDATE_ACTION).
        if (TextUtils.isEmpty(strSessionInfo) || TextUtils.isEmpty(strNetworkConfig)) {
            DebugLog.logError("NetworkManager", "Sync Error: SessionInfo/NetworkConfig null.");
            return buildResultBundle(UPDATE_ACTION);
        }
        ConnectionProfile connectionProfile = StoreHolder.getStore().fromJson(strSessionInfo, ConnectionProfile.class);
        NetworkConfig networkConfig = StoreHolder.getStore().fromJson(strNetworkConfig, NetworkConfig.class);
        if (isFullSync) {
            // A null id list leaves out the networkId parameter, so the request covers all
            // networks.
            HashMap<Integer, Network> networkMap = fetchNetworkMap(connectionProfile, networkConfig, null);
            if (networkMap == null) {
                DebugLog.logError("NetworkManager", "Sync Error: Get networkMap by API fail.");
                return buildResultBundle(UPDATE_ACTION);
            }
            // The file is written first and then read back into networks, so the cache reflects
            // what was saved; a failed read leaves an empty map rather than null.
            boolean isSuccess = writeAccountFile(context, connectionProfile.getTbId(), networkMap, NETWORK_MAP_FILE);
            if (isSuccess) {
                networks = (ConcurrentHashMap<Integer, Network>) readAccountFile(context, connectionProfile.getTbId(), NETWORK_MAP_FILE,
                        new TypeToken<ConcurrentHashMap<Integer, Network>>() {
                        }.getType());
                if (networks == null) {
                    networks = new ConcurrentHashMap<>();
                }

                DebugLog.logInfo("NetworkManager", "Sync Success");
                Bundle resultBundle = new Bundle();
                resultBundle.putString("REALTIME_PROVISIONING_INTENT_ACTION", UPDATE_ACTION);
                resultBundle.putBoolean("UPDATE_SUCCESS", true);
                Bundle bundle = new Bundle();
                // A full sync reports only UPDATE_ALL; no id lists are put in the bundle.
                bundle.putBoolean(UPDATE_ALL, true);
                resultBundle.putBundle("UPDATE_RESULT_BUNDLE", bundle);
                return resultBundle;
            } else {
                DebugLog.logError("NetworkManager", "Sync Error: Write NetworkMap error.");
                return buildResultBundle(UPDATE_ACTION);
            }
        } else {
            // An absent extra gives a null string, so the JSONObject constructor throws; the
            // exception is caught and the null check below turns it into the error result.
            String strProvisionJson = extras.getString("EXTRA_PROVISION_JSON");
            JSONObject provisionJO = null;
            try {
                provisionJO = new JSONObject(strProvisionJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (provisionJO == null) {
                DebugLog.logError("NetworkManager", "Sync Error: provisionJO null.");
                return buildResultBundle(UPDATE_ACTION);
            }
            // This is the live cached map, so every field edit below changes the in-memory
            // networks at once, before any file write.
            ConcurrentHashMap<Integer, Network> networkMap = getNetworkMap(connectionProfile.getTbId());
            ArrayList<Integer> fetchNetworkIds = new ArrayList<>();
            ArrayList<Integer> updateNetworkIds = new ArrayList<>();
            ArrayList<Integer> newUserIds = new ArrayList<>();
            boolean networkChanged = false;
            // Top-level keys are network ids as decimal strings; a non-numeric key makes
            // Integer.valueOf throw NumberFormatException, which nothing here catches.
            Iterator<String> nids = provisionJO.keys();
            while (nids.hasNext()) {
                String networkId = nids.next();
                if (networkMap.containsKey(Integer.valueOf(networkId))) {
                    // already fetched before, just update fields
                    Network network = networkMap.get(Integer.valueOf(networkId));
                    // If the entry is not a JSON object, the network is neither edited nor fetched
                    // nor reported.
                    JSONObject networkJO = provisionJO.optJSONObject(networkId);
                    if (networkJO != null) {
                        Iterator<String> fields = networkJO.keys();
                        while (fields.hasNext()) {
                            String field = fields.next();
                            // Field names that match no case are skipped. For name and logo the
                            // value is applied whatever its opt or timestamp, and an absent value
                            // becomes an empty string.
                            switch (field) {
                                case "name": {
                                    JSONObject nameJO = networkJO.optJSONObject("name");
                                    if (nameJO != null) {
                                        TimedValue name = TimedValue.fromJson(nameJO);
                                        network.setName(name.value);
                                    }
                                    break;
                                }
                                case "logo": {
                                    JSONObject logoJO = networkJO.optJSONObject("logo");
                                    if (logoJO != null) {
                                        TimedValue logo = TimedValue.fromJson(logoJO);
                                        network.setAvatarUrl(logo.value);
                                    }
                                    break;
                                }
                                case "properties": {
                                    JSONObject propertiesJO = networkJO.optJSONObject("properties");
                                    if (propertiesJO != null) {
                                        Iterator<String> pKeys = propertiesJO.keys();
                                        while (pKeys.hasNext()) {
                                            String pKey = pKeys.next();
                                            JSONObject pJO = propertiesJO.optJSONObject(pKey);
                                            if (pJO != null) {
                                                TimedValue pValue = TimedValue.fromJson(pJO);
                                                // An empty value deletes the property and a
                                                // non-empty one adds or replaces it; for example
                                                // {"color":{"value":""}} removes color.
                                                if (TextUtils.isEmpty(pValue.value)) {
                                                    network.getPropertiesMapping().remove(pKey);
                                                } else {
                                                    network.getPropertiesMapping().put(pKey, pValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case "customFields": {
                                    JSONObject customFieldsJO = networkJO.optJSONObject("customFields");
                                    if (customFieldsJO != null) {
                                        Iterator<String> cKeys = customFieldsJO.keys();
                                        while (cKeys.hasNext()) {
                                            String cKey = cKeys.next();
                                            JSONObject cJO = customFieldsJO.optJSONObject(cKey);
                                            if (cJO != null) {
                                                TimedValue cValue = TimedValue.fromJson(cJO);
                                                // Custom fields follow the same remove-or-put rule
                                                // as properties.
                                                if (TextUtils.isEmpty(cValue.value)) {
                                                    network.getCustomFieldsMapping().remove(cKey);
                                                } else {
                                                    network.getCustomFieldsMapping().put(cKey, cValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case "user": {
                                    JSONObject membersJO = networkJO.optJSONObject("user");
                                    if (membersJO != null) {
                                        Iterator<String> uKeys = membersJO.keys();
                                        while (uKeys.hasNext()) {
                                            String uKey = uKeys.next();
                                            JSONObject uJO = membersJO.optJSONObject(uKey);
                                            if (uJO != null) {
                                                TimedValue uValue = TimedValue.fromJson(uJO);
                                                // A member's value is parsed as an integer status or
                                                // role. A non-numeric value makes Integer.valueOf
                                                // throw. An empty value removes the member.
                                                Integer userId = Integer.valueOf(uKey);
                                                if (TextUtils.isEmpty(uValue.value)) {
                                                    network.getMembersList().remove(userId);
                                                    continue;
                                                }
                                                // Only users who are not already members are
                                                // recorded as new.
                                                if (!network.getMembersList().containsKey(userId)) {
                                                    newUserIds.add(userId);
                                                }
                                                network.getMembersList().put(userId, Integer.valueOf(uValue.value));
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // record updated network
                        updateNetworkIds.add(Integer.valueOf(networkId));
                        // set network changed
                        networkChanged = true;
                    }
                } else {
                    fetchNetworkIds.add(Integer.valueOf(networkId));
                }
            }
            if (fetchNetworkIds.size() > 0) {
                // Example: with keys "12" (cached) and "34" (not cached), one request is sent with
                // networkId=34; NEW_NIDS is then [34] and UPDATE_NIDS is [12, 34].
                HashMap<Integer, Network> fetchNetworkMap = fetchNetworkMap(connectionProfile, networkConfig, fetchNetworkIds);
                if (fetchNetworkMap != null && fetchNetworkMap.size() > 0) {
                    // put in networkMap
                    networkMap.putAll(fetchNetworkMap);
                    // set network changed
                    networkChanged = true;
                } else if (fetchNetworkMap == null) {
                    DebugLog.logError("NetworkManager", "Sync Error: Get networkMap by API fail.");
                    return buildResultBundle(UPDATE_ACTION);
                }
                // record new networks
                updateNetworkIds.addAll(fetchNetworkIds);
            }
            boolean isSuccess = true;
            // The file is rewritten only when something changed; with no change, isSuccess stays
            // true and the sync reports success.
            if (networkChanged) {
                isSuccess = writeAccountFile(context, connectionProfile.getTbId(), networkMap, NETWORK_MAP_FILE);
            }
            if (!isSuccess) {
                DebugLog.logError("NetworkManager", "Sync Error: Write NetworkMap error.");
                return buildResultBundle(UPDATE_ACTION);
            } else {
                DebugLog.logInfo("NetworkManager", "Sync Success");
                Bundle resultBundle = new Bundle();
                resultBundle.putString("REALTIME_PROVISIONING_INTENT_ACTION", UPDATE_ACTION);
                resultBundle.putBoolean("UPDATE_SUCCESS", true);
                Bundle bundle = new Bundle();
                bundle.putBoolean(UPDATE_ALL, false);
                bundle.putIntegerArrayList(NEW_NIDS, fetchNetworkIds);
                bundle.putIntegerArrayList(NEW_UIDS, newUserIds);
                bundle.putIntegerArrayList(UPDATE_NIDS, updateNetworkIds);
                resultBundle.putBundle("UPDATE_RESULT_BUNDLE", bundle);
                return resultBundle;
            }
        }
    }

    /**
     * Posts one request to api/network and parses the reply into a map keyed by network id. The
     * configured property names, the custom field keys and the network ids are each sent as a
     * comma-joined list; for example, ids [12, 34] become "12,34". Any list that is null or empty
     * is left out. Returns null when the response is null, is not successful or has no data.
     */
    private HashMap<Integer, Network> fetchNetworkMap(ConnectionProfile connectionProfile, NetworkConfig networkConfig, ArrayList<Integer> networkIds) {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", connectionProfile.getAppKey());
        params.put("clientType", "1");
        params.put("token", connectionProfile.getTokenValue());
        ArrayList<String> properties = networkConfig.getProperties();
        if (properties != null && properties.size() > 0) {
            StringBuilder fields = new StringBuilder();
            String separator = "";
            for (String field : properties) {
                fields.append(separator).append(field);
                separator = ",";
            }
            params.put("fields", fields.toString());
        }
        ArrayList<String> customFieldKeys = networkConfig.getCustomFieldKeys();
        if (customFieldKeys != null && customFieldKeys.size() > 0) {
            StringBuilder cFields = new StringBuilder();
            String separator = "";
            for (String cField : customFieldKeys) {
                cFields.append(separator).append(cField);
                separator = ",";
            }
            params.put("customFields", cFields.toString());
        }
        if (networkIds != null && networkIds.size() > 0) {
            StringBuilder nIds = new StringBuilder();
            String separator = "";
            for (Integer nid : networkIds) {
                nIds.append(separator).append(Integer.toString(nid));
                separator = ",";
            }
            params.put("networkId", nIds.toString());
        }
        BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("api/network"), params);
        HashMap<Integer, Network> networkMap = null;
        if (response != null && response.isSuccess() && response.getData() != null) {
            networkMap = ApiResponseParser.parseNetworks(response.getData());
        }
        return networkMap;
    }

    /**
     * Loads the map from the account file of tbId on first use and caches it. After that, the same
     * map is returned for any tbId until clearCache resets it. A failed read gives an empty map,
     * so the result is never null.
     */
    public ConcurrentHashMap<Integer, Network> getNetworkMap(int tbId) {
        if (networks == null) {
            networks = (ConcurrentHashMap<Integer, Network>) readAccountFile(context, tbId, NETWORK_MAP_FILE,
                    new TypeToken<ConcurrentHashMap<Integer, Network>>() {
                    }.getType());
            if (networks == null) {
                networks = new ConcurrentHashMap<>();
            }
        }
        return networks;
    }

    private ConcurrentHashMap<Integer, Network> getTempNetworks() {
        if (tempNetworks == null) {
            tempNetworks = new ConcurrentHashMap<>();
        }
        return tempNetworks;
    }

    /**
     * Dropping both caches makes the next getNetworkMap read the file again and forgets every
     * temporary network.
     */
    public void clearCache() {
        networks = null;
        tempNetworks = null;
    }

    /**
     * Looks in the saved map first and falls back to temporary networks; returns null if neither
     * holds the id.
     */
    public Network getNetwork(int tbId, int networkId) {
        Network network = getNetworkMap(tbId).get(networkId);
        if (network == null) {
            // find in tempNetworks
            network = getTempNetworks().get(networkId);
        }
        return network;
    }

    /**
     * A network is active for tbId when its member map holds tbId with a value above zero.
     * Example: members {7: 2, 9: 0} make it active for 7 but not for 9 or 5. The result is a new
     * map keyed by the network's own getTbId, so adding or removing entries does not touch the
     * cache.
     */
    public ConcurrentHashMap<Integer, Network> getActiveNetworks(int tbId) {
        ConcurrentHashMap<Integer, Network> networkMap = getNetworkMap(tbId);
        ConcurrentHashMap<Integer, Network> activeMap = new ConcurrentHashMap<>();
        for (Network network : networkMap.values()) {
            Integer status = network.getMembersList().get(tbId);
            if (status != null && status > 0) {
                activeMap.put(network.getTbId(), network);
            }
        }
        return activeMap;
    }

    public ArrayList<Network> getActiveNetworkList(int tbId) {
        ConcurrentHashMap<Integer, Network> activeMap = getActiveNetworks(tbId);
        return new ArrayList<>(activeMap.values());
    }

    /**
     * Returns the network only when exactly one result came back, otherwise null.
     */
    public Network fetchNetwork(ConnectionProfile connectionProfile, NetworkConfig networkConfig, int networkId, boolean saveInMemory) {
        ArrayList<Integer> networkIds = new ArrayList<>();
        networkIds.add(networkId);
        ArrayList<Network> networks = fetchNetworks(connectionProfile, networkConfig, networkIds, saveInMemory);
        if (networks != null && networks.size() == 1) {
            return networks.get(0);
        }
        return null;
    }

    /**
     * Cached networks are returned without a request, and the rest are fetched in one call. Cached
     * ones come first, then fetched ones, so the input order is not kept. Fetched networks are
     * never written to the file; with saveInMemory they go into tempNetworks. A failed or empty
     * fetch just leaves those ids out.
     */
    public ArrayList<Network> fetchNetworks(ConnectionProfile connectionProfile, NetworkConfig networkConfig, ArrayList<Integer> networkIds, boolean saveInMemory) {
        ArrayList<Network> networks = new ArrayList<>();
        ArrayList<Integer> fetchNetworkIds = new ArrayList<>();
        ConcurrentHashMap<Integer, Network> networkMap = getNetworkMap(connectionProfile.getTbId());
        for (Integer networkId : networkIds) {
            Network network = networkMap.get(networkId);
            if (network != null) {
                networks.add(network);
            } else {
                fetchNetworkIds.add(networkId);
            }
        }
        if (fetchNetworkIds.size() > 0) {
            HashMap<Integer, Network> fetchNetworkMap = fetchNetworkMap(connectionProfile, networkConfig, fetchNetworkIds);
            if (fetchNetworkMap != null && fetchNetworkMap.size() > 0) {
                networks.addAll(fetchNetworkMap.values());
                if (saveInMemory) {
                    // put into tempNetworks
                    getTempNetworks().putAll(fetchNetworkMap);
                }
            }
        }
        return networks;
    }

    /**
     * Unions the member ids of every network active for tbId, including tbId itself and members
     * whose status is zero or below; the set removes duplicates across networks.
     */
    public ArrayList<Integer> getNetworkUserIds(int tbId) {
        Set<Integer> userIdSet = new HashSet<>();
        ArrayList<Network> networks = getActiveNetworkList(tbId);
        for (Network network : networks) {
            userIdSet.addAll(network.getMembersList().keySet());
        }
        return new ArrayList<>(userIdSet);
    }

    /**
     * Copies the set into a list whose order follows HashSet iteration and is unspecified.
     */
    public ArrayList<Integer> listMessageRecipients(int tbId, NetworkConfig networkConfig, ArrayList<Integer> networkIds) {
        Set<Integer> recipients = collectMessageRecipients(tbId, networkConfig, networkIds);
        return new ArrayList<>(recipients);
    }

    /**
     * For each listed network where tbId is an active member, tbId's own value is used as the role
     * for permission checks. If that role grants SEND_PRIVATE_MSG, every member with a positive
     * value is a recipient; if not, only positive members whose own value grants SEND_PRIVATE_MSG.
     * Ids missing from the cache are skipped, tbId itself can appear in the result, and networkIds
     * must not be null.
     */
    public Set<Integer> collectMessageRecipients(int tbId, NetworkConfig networkConfig, ArrayList<Integer> networkIds) {
        Set<Integer> recipients = new HashSet<>();
        Map<Integer, Network> networkMap = getNetworkMap(tbId);
        for (Integer nid : networkIds) {
            Network network = networkMap.get(nid);
            if (network != null) {
                HashMap<Integer, Integer> members = network.getMembersList();
                Integer role = members.get(tbId);
                if (role != null && role > 0) {
                    if (networkConfig.isPermissionGranted(role, "SEND_PRIVATE_MSG")) {
                        // I can send messages to every active member
                        for (Map.Entry<Integer, Integer> entry : members.entrySet()) {
                            int uid = entry.getKey();
                            int status = entry.getValue();
                            if (status > 0) {
                                recipients.add(uid);
                            }
                        }
                    } else {
                        // otherwise only to active members that may send private messages themselves
                        for (Map.Entry<Integer, Integer> entry : members.entrySet()) {
                            int uid = entry.getKey();
                            int status = entry.getValue();
                            if (status > 0 && networkConfig.isPermissionGranted(status, "SEND_PRIVATE_MSG")) {
                                recipients.add(uid);
                            }
                        }
                    }
                }
            }
        }
        return recipients;
    }

    public ArrayList<Integer> listGroupCandidates(int tbId, NetworkConfig networkConfig, ArrayList<Integer> networkIds) {
        Set<Integer> recipients = collectGroupCandidates(tbId, networkConfig, networkIds);
        return new ArrayList<>(recipients);
    }

    /**
     * Unlike collectMessageRecipients there is no fallback: a network adds candidates only when
     * tbId's role grants CREATE_GROUP, and then it adds every member with a positive value.
     */
    public Set<Integer> collectGroupCandidates(int tbId, NetworkConfig networkConfig, ArrayList<Integer> networkIds) {
        Set<Integer> recipients = new HashSet<>();
        Map<Integer, Network> networkMap = getNetworkMap(tbId);
        for (Integer nid : networkIds) {
            Network network = networkMap.get(nid);
            if (network != null) {
                HashMap<Integer, Integer> members = network.getMembersList();
                Integer role = members.get(tbId);
                if (role != null && role > 0) {
                    if (networkConfig.isPermissionGranted(role, "CREATE_GROUP")) {
                        // I can add every active member to a group
                        for (Map.Entry<Integer, Integer> entry : members.entrySet()) {
                            int uid = entry.getKey();
                            int status = entry.getValue();
                            if (status > 0) {
                                recipients.add(uid);
                            }
                        }
                    }
                }
            }
        }
        return recipients;
    }

    public ArrayList<Integer> listIncomingRecipients(int tbId, NetworkConfig networkConfig, ArrayList<Integer> networkIds) {
        Set<Integer> recipients = collectIncomingRecipients(tbId, networkConfig, networkIds);
        return new ArrayList<>(recipients);
    }

    /**
     * Collects members tbId can receive private messages from: positive members whose value grants
     * ALLOW_INCOMING_MSG and, when tbId's role lacks SEND_PRIVATE_MSG, who also hold
     * SEND_PRIVATE_MSG themselves. Example: if tbId may not send, a member with ALLOW_INCOMING_MSG
     * but without SEND_PRIVATE_MSG is left out.
     */
    public Set<Integer> collectIncomingRecipients(int tbId, NetworkConfig networkConfig, ArrayList<Integer> networkIds) {
        Set<Integer> recipients = new HashSet<>();
        Map<Integer, Network> networkMap = getNetworkMap(tbId);
        for (Integer nid : networkIds) {
            Network network = networkMap.get(nid);
            if (network != null) {
                HashMap<Integer, Integer> members = network.getMembersList();
                Integer role = members.get(tbId);
                if (role != null && role > 0) {
                    if (networkConfig.isPermissionGranted(role, "SEND_PRIVATE_MSG")) {
                        for (Map.Entry<Integer, Integer> entry : members.entrySet()) {
                            int uid = entry.getKey();
                            int status = entry.getValue();
                            if (status > 0 && networkConfig.isPermissionGranted(status, "ALLOW_INCOMING_MSG")) {
                                // I can receive messages from uid
                                recipients.add(uid);
                            }
                        }
                    } else {
                        for (Map.Entry<Integer, Integer> entry : members.entrySet()) {
                            int uid = entry.getKey();
                            int status = entry.getValue();
                            if (status > 0 && networkConfig.isPermissionGranted(status, "SEND_PRIVATE_MSG") && networkConfig.isPermissionGranted(status, "ALLOW_INCOMING_MSG")) {
                                // I can receive messages from uid
                                recipients.add(uid);
                            }
                        }
                    }
                }
            }
        }
        return recipients;
    }
}
