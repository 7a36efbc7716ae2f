/*
 * Keeps each account's groups in a map keyed by integer id, loaded lazily from a JSON file and
 * rewritten by syncs. It works like the contact manager, with a few differences. A full sync
 * fetches without an id list. An incremental sync can also patch members and a deleted flag, and
 * it fails if fetching new groups fails. Groups fetched on demand by getGroups can go into a
 * second, memory-only groupCache. findGroup checks the persisted map first and then that cache,
 * and getActiveGroupMap filters the persisted map down to non-deleted groups where the account has
 * a positive member status.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Updater for groups. getName reports the "group" type, and applyResult returns a result Bundle
 * tagged with ACTION_GROUP_UPDATE.
 */
public class GroupManager extends ProvisioningUpdater{
    public final static String TYPE_GROUP = "group";

    public final static String KEY_SESSION_INFO = "EXTRA_SESSION_INFO";
    public final static String KEY_GROUP_CONFIG = "EXTRA_GROUP_CONFIG";

    public final static String ACTION_GROUP_UPDATE = "GROUP_UPDATE_ACTION";
    public final static String KEY_UPDATE_ALL = "GROUP_UPDATE_ALL";
    public final static String KEY_NEW_GPIDS = "GROUP_NEW_GPIDS";
    public final static String KEY_UPDATE_GPIDS = "GROUP_UPDATE_GPIDS";

    private static final String GROUP_MAP_FILE = "groupmap.json";
    /**
     * Persisted groups for groupMapAccountId. Null until first loaded, or after clearCache.
     */
    private ConcurrentHashMap<Integer, Group> groupMap;
    private int groupMapAccountId;
    /**
     * Groups fetched through getGroups with saveToCache set. This map is never written to disk, is
     * not tied to an account id, and is emptied only by clearCache.
     */
    private ConcurrentHashMap<Integer, Group> groupCache;

    public GroupManager(Context context) {
        super(context);
    }

    @Override
    public String getName(){
        return TYPE_GROUP;
    }

    @Override
    public Bundle applyResult(Bundle extras) {
        if (extras == null) {
            DebugLog.logError("GroupManager", "Sync Error: extras null.");
            return buildResultBundle(ACTION_GROUP_UPDATE);
        }

        // A missing flag reads as false and selects the incremental path.
        boolean isFullSync = extras.getBoolean("EXTRA_IS_FULL_SYNC");
        String sessionInfoStr = extras.getString(KEY_SESSION_INFO);
        String groupConfigStr = extras.getString(KEY_GROUP_CONFIG);

        if(TextUtils.isEmpty(sessionInfoStr) || TextUtils.isEmpty(groupConfigStr)){
            DebugLog.logError("NetworkManager", "Sync Error: SessionInfo/GroupConfig null.");
            return buildResultBundle(ACTION_GROUP_UPDATE);
        }

        ConnectionProfile sessionInfo = StoreHolder.getStore().fromJson(sessionInfoStr, ConnectionProfile.class);
        GroupConfig groupConfig = StoreHolder.getStore().fromJson(groupConfigStr, GroupConfig.class);
        if (isFullSync) {
            // A null id list leaves out the "groupId" parameter, and whatever the server returns
            // replaces the whole stored map. A null result fails the sync before any write.
            HashMap<Integer, Group> newGroupMap = fetchGroupMap(sessionInfo, groupConfig, null);
            if (newGroupMap == null) {
                DebugLog.logError("GroupManager", "Sync Error: Get GroupMap by API fail.");
                return buildResultBundle(ACTION_GROUP_UPDATE);
            }

            // The file is read back after writing, so the cache matches disk. The account id is
            // recorded so getGroupMap does not reload for this account.
            if(writeAccountFile(this.context, sessionInfo.getTbId(), newGroupMap, GROUP_MAP_FILE)){
                groupMap = readAccountFile(this.context, sessionInfo.getTbId(), GROUP_MAP_FILE, new TypeToken<ConcurrentHashMap<Integer, Group>>() {}.getType());
                groupMapAccountId = sessionInfo.getTbId();
                if(groupMap == null){
                    groupMap = new ConcurrentHashMap<>();
                }

                DebugLog.logInfo("GroupManager", "Sync Success");
                Bundle sendBack = new Bundle();
                sendBack.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_GROUP_UPDATE);
                sendBack.putBoolean("UPDATE_SUCCESS", true);

                Bundle resultBundle = new Bundle();
                resultBundle.putBoolean(KEY_UPDATE_ALL, true);
                sendBack.putBundle("UPDATE_RESULT_BUNDLE", resultBundle);
                return sendBack;
            } else {
                DebugLog.logError("GroupManager", "Sync Error: Write GroupMap error.");
                return buildResultBundle(ACTION_GROUP_UPDATE);
            }
        } else {
            JSONObject provisionJO = null;
            try {
                // A missing or malformed provision string throws inside the try. That leaves
                // provisionJO null, which fails the sync.
                provisionJO = new JSONObject(extras.getString("EXTRA_PROVISION_JSON"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (provisionJO == null) {
                DebugLog.logError("GroupManager", "Sync Error: provisionJO null.");
                return buildResultBundle(ACTION_GROUP_UPDATE);
            }

            // This returns the cached field map itself, so patches below are live in memory before
            // any write.
            ConcurrentHashMap<Integer, Group> groupMap = getGroupMap(sessionInfo.getTbId());

            boolean isChanged = false;
            ArrayList<Integer> newGroupIds = new ArrayList<Integer>();
            ArrayList<Integer> updateGroupIds = new ArrayList<Integer>();
            Iterator<String> iterator = provisionJO.keys();
            while (iterator.hasNext()) {
                String groupId = iterator.next();
                // Group ids must be decimal integer strings, because Integer.valueOf throws on
                // other keys.
                if (groupMap.containsKey(Integer.valueOf(groupId))) {
                    //Exist before, so update it.
                    Group group = groupMap.get(Integer.valueOf(groupId));
                    JSONObject groupObj = provisionJO.optJSONObject(groupId);
                    if(groupObj != null) {
                        Iterator<String> keys = groupObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Keys without a case are ignored. Each handled value is a TimedValue
                            // object, and only its value is applied.
                            switch (key) {
                                case "name":
                                    JSONObject groupName = groupObj.optJSONObject("name");
                                    if (groupName != null) {
                                        group.setName(TimedValue.fromJson(groupName).value);
                                    }
                                    break;
                                case "logo":
                                    JSONObject avatarUrl = groupObj.optJSONObject("logo");
                                    if (avatarUrl != null) {
                                        group.setAvatarUrl(TimedValue.fromJson(avatarUrl).value);
                                    }
                                    break;
                                case "user":
                                    // Members map a user id to an integer status.
                                    // getActiveGroupMap later treats a status above zero as
                                    // active.
                                    JSONObject userObj = groupObj.optJSONObject("user");
                                    if (userObj != null) {
                                        Iterator<String> userIte = userObj.keys();
                                        while (userIte.hasNext()) {
                                            String userKey = userIte.next();
                                            JSONObject userMsg = userObj.optJSONObject(userKey);
                                            if (userMsg != null) {
                                                TimedValue timedValue = TimedValue.fromJson(userMsg);
                                                // Member values must be integer strings; a non-numeric
                                                // value throws here. An empty value removes the member.
                                                if(TextUtils.isEmpty(timedValue.value)){
                                                    group.getMembersList().remove(Integer.valueOf(userKey));
                                                } else{
                                                    group.getMembersList().put(Integer.valueOf(userKey), Integer.valueOf(timedValue.value));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case "customFields":
                                    JSONObject customObjs = groupObj.optJSONObject("customFields");
                                    if(customObjs != null) {
                                        Iterator<String> customIte = customObjs.keys();
                                        while (customIte.hasNext()) {
                                            String customKey = customIte.next();
                                            JSONObject customObj = customObjs.optJSONObject(customKey);
                                            if (customObj != null) {
                                                TimedValue timedValue = TimedValue.fromJson(customObj);
                                                if(TextUtils.isEmpty(timedValue.value)){
                                                    //Delete custom value.
                                                    group.getCustomFieldsMapping().remove(customKey);
                                                } else{
                                                    //Add/Update custom value.
                                                    group.getCustomFieldsMapping().put(customKey, timedValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case "properties":
                                    JSONObject propertyObjs = groupObj.optJSONObject("properties");
                                    if(propertyObjs != null) {
                                        Iterator<String> propertyIte = propertyObjs.keys();
                                        while (propertyIte.hasNext()) {
                                            String propertyKey = propertyIte.next();
                                            JSONObject propertyObj = propertyObjs.optJSONObject(propertyKey);
                                            if (propertyObj != null) {
                                                TimedValue timedValue = TimedValue.fromJson(propertyObj);
                                                // A null or empty value deletes the property key,
                                                // and any other value adds or replaces it.
                                                if(TextUtils.isEmpty(timedValue.value)){
                                                    //Delete property value.
                                                    group.getPropertiesMapping().remove(propertyKey);
                                                } else{
                                                    //Add/Update property value.
                                                    group.getPropertiesMapping().put(propertyKey, timedValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case "deleted":
                                    JSONObject deleted = groupObj.optJSONObject("deleted");
                                    if (deleted != null) {
                                        // Boolean.parseBoolean returns true only for "true", in
                                        // any letter case. Any other value, including null, marks
                                        // the group not deleted.
                                        group.setDeleted(Boolean.parseBoolean(TimedValue.fromJson(deleted).value));
                                    }
                                    break;
                            }
                        }
                        // The group is reported as updated once its entry is an object, even if no
                        // key matched.
                        updateGroupIds.add(Integer.valueOf(groupId));
                        isChanged = true;
                    }
                } else {
                    //Not Exsit before, so fetch it from server.
                    newGroupIds.add(Integer.valueOf(groupId));
                }
            }

            if(newGroupIds.size() > 0){
                //do fetch.
                HashMap<Integer, Group> newGroupMap = fetchGroupMap(sessionInfo, groupConfig, newGroupIds);
                // A failed fetch aborts the whole sync without writing, although earlier patches
                // are already in the in-memory map.
                if(newGroupMap == null) {
                    DebugLog.logError("GroupManager", "Sync Error: Get GroupMap by API fail.");
                    return buildResultBundle(ACTION_GROUP_UPDATE);
                }
                // An empty result changes nothing, but the ids are still reported as new and
                // updated.
                if(newGroupMap.size() > 0) {
                    isChanged = true;
                    groupMap.putAll(newGroupMap);
                }
                updateGroupIds.addAll(newGroupIds);
            }

            // The file is written only when something changed. A write failure returns the failure
            // bundle, and the in-memory patches stay.
            if(isChanged && !writeAccountFile(this.context, sessionInfo.getTbId(), groupMap, GROUP_MAP_FILE)){
                DebugLog.logError("GroupManager", "Sync Error: Write GroupMap error.");
                return buildResultBundle(ACTION_GROUP_UPDATE);
            }

            DebugLog.logInfo("GroupManager", "Sync Success");
            Bundle sendBack = new Bundle();
            sendBack.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_GROUP_UPDATE);
            sendBack.putBoolean("UPDATE_SUCCESS", true);

            Bundle resultBundle = new Bundle();
            resultBundle.putBoolean(KEY_UPDATE_ALL, false);
            resultBundle.putIntegerArrayList(KEY_NEW_GPIDS, newGroupIds);
            resultBundle.putIntegerArrayList(KEY_UPDATE_GPIDS, updateGroupIds);
            sendBack.putBundle("UPDATE_RESULT_BUNDLE", resultBundle);
            return sendBack;
        }
    }

    /**
     * Posts to "api/group" with the same app key, client type and token as the user request, plus
     * comma-joined field and custom-field keys from groupConfig. Returns null on a null,
     * unsuccessful or data-less response, and otherwise returns the parsed id→Group map.
     */
    private HashMap<Integer, Group> fetchGroupMap(ConnectionProfile sessionInfo, GroupConfig groupConfig, ArrayList<Integer> groupIds) {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", sessionInfo.getAppKey());
        params.put("clientType", "1");
        params.put("token", sessionInfo.getTokenValue());

        ArrayList<String> propertyKeys = groupConfig.getProperties();
        if(propertyKeys != null && propertyKeys.size()>0) {
            StringBuilder propertyKeysBuilder = new StringBuilder();
            String connector = "";
            for (String propertyKey : propertyKeys) {
                propertyKeysBuilder.append(connector).append(propertyKey);
                connector = ",";
            }
            params.put("fields", propertyKeysBuilder.toString());
        }

        ArrayList<String> customKeys = groupConfig.getCustomFieldKeys();
        if(customKeys != null && customKeys.size()>0) {
            StringBuilder customKeysBuilder = new StringBuilder();
            String connector = "";
            for (String customKey : customKeys) {
                customKeysBuilder.append(connector).append(customKey);
                connector = ",";
            }
            params.put("customFields", customKeysBuilder.toString());
        }

        // Ids [4, 8] become "4,8". A null or empty list, as in the full sync, leaves out
        // "groupId".
        if(groupIds != null && groupIds.size() > 0) {
            StringBuilder tbIdBuilder = new StringBuilder();
            String connector = "";
            for (Integer groupId : groupIds) {
                tbIdBuilder.append(connector).append(Integer.toString(groupId));
                connector = ",";
            }
            params.put("groupId", tbIdBuilder.toString());
        }

        BaseAPIResponse httpResp = ApiHelper.post(ApiUrls.buildUrl("api/group"), params);
        if (httpResp == null || !httpResp.isSuccess() || httpResp.getData() == null) {
            DebugLog.logError("GroupManager", "Sync Error: response null/data null/not success.");
            return null;
        }

        return ApiResponseParser.parseGroups(httpResp.getData());
    }

    /**
     * Loaded once per account; later calls for the same account use the cached map until
     * clearCache or another accountId is passed.
     */
    private ConcurrentHashMap<Integer, Group> getGroupMap(int accountId) {
        if(groupMap == null || groupMapAccountId != accountId) {
            groupMapAccountId = accountId;
            groupMap = readAccountFile(context, accountId, GROUP_MAP_FILE, new TypeToken<ConcurrentHashMap<Integer, Group>>(){}.getType());
            // If the file is absent or unreadable, an empty map is used, so callers always get a
            // map.
            if (groupMap == null) {
                groupMap = new ConcurrentHashMap<>();
            }
        }
        return groupMap;
    }
    /**
     * Creates the memory-only cache on first use, so it is non-null after this call.
     */
    private ConcurrentHashMap<Integer, Group> getGroupCache() {
        if(groupCache == null) {
            groupCache = new ConcurrentHashMap<>();
        }
        return groupCache;
    }
    /**
     * Drops both maps. The next access reloads groupMap from disk and starts groupCache empty.
     */
    public void clearCache() {
        groupMap = null;
        groupCache = null;
    }

    /**
     * The persisted map takes priority over groupCache. Calling this with a different accountId
     * also switches the loaded map to that account.
     */
    public Group findGroup(int accountId, int groupId) {
        ConcurrentHashMap<Integer, Group> groupMap = getGroupMap(accountId);
        Group group = groupMap.get(groupId);
        if(group == null) {
            group = getGroupCache().get(groupId);
        }
        return group;
    }

    /**
     * Builds a new map of groups that are not deleted and where accountId has a member status
     * above zero. For example, members {42: 1} for account 42 is included, while {42: 0} or no
     * entry for 42 is not. Results are keyed by group.getTbId(), and groupCache is not consulted.
     */
    public ConcurrentHashMap<Integer, Group> getActiveGroupMap(int accountId) {
        ConcurrentHashMap<Integer, Group> groupMap = getGroupMap(accountId);
        ConcurrentHashMap<Integer, Group> activeGroupMap = new ConcurrentHashMap<>();
        for(Group group:groupMap.values()) {
            Integer status = group.getMembersList().get(accountId);
            if(!group.isDeleted() && status != null && status > 0){
                activeGroupMap.put(group.getTbId(), group);
            }
        }
        return activeGroupMap;
    }
    /**
     * Returns a list snapshot of the active groups, in the map's iteration order.
     */
    public ArrayList<Group> getGroupList(int accountId) {
        ConcurrentHashMap<Integer, Group> map = getActiveGroupMap(accountId);
        return new ArrayList<>(map.values());
    }

    /**
     * Returns null unless exactly one group comes back for the single id.
     */
    public Group getGroup( ConnectionProfile sessionInfo, GroupConfig groupConfig, int groupId, boolean saveToCache) {
        ArrayList<Integer> groupIds = new ArrayList<>();
        groupIds.add(groupId);
        ArrayList<Group> groups = getGroups(sessionInfo, groupConfig, groupIds, saveToCache);
        if(groups == null || groups.size() != 1) {
            return null;
        }

        return groups.get(0);
    }

    /**
     * Each id is looked up through findGroup, so groups in groupCache count as hits. Cached groups
     * come before fetched ones in the result, whatever the input order.
     */
    public ArrayList<Group> getGroups(ConnectionProfile sessionInfo, GroupConfig groupConfig, ArrayList<Integer> groupIds, boolean saveToCache) {
        ArrayList<Group> cacheList = new ArrayList<>();
        ArrayList<Integer> missIds = new ArrayList<>();

        for(Integer groupId : groupIds) {
            Group group = findGroup(sessionInfo.getTbId(), groupId);
            if(group != null) {
                cacheList.add(group);
            } else {
                missIds.add(groupId);
            }
        }

        if(missIds.size() > 0) {
            HashMap<Integer, Group> groups = fetchGroupMap(sessionInfo, groupConfig, missIds);
            if(groups != null && groups.size() > 0) {
                cacheList.addAll(groups.values());
                if(saveToCache) {
                    // Fetched groups go only into groupCache, not groupMap. They are never saved
                    // to the file and never appear in getActiveGroupMap.
                    getGroupCache().putAll(groups);
                }
            }
        }

        return cacheList;
    }
}
