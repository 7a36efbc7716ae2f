/*
 * Keeps each account's contacts in a map keyed by integer id. The map is cached in memory and
 * saved to a JSON file through the inherited account-file helpers. applyResult runs a sync in one
 * of two ways. A full sync replaces the file with contacts fetched for a given id list. An
 * incremental sync patches cached contacts from a provisioning JSON object, fetches ids it has not
 * seen, and writes the file once if anything changed. Reads go through getContactMap, which
 * reloads from disk when the cache is empty or belongs to another account. fetchContactMap builds
 * the request parameters and posts to the user endpoint.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Updater for contacts. getName reports the "user" type, and applyResult turns sync extras into a
 * result Bundle that carries an action and success flag.
 */
public class ContactManager extends ProvisioningUpdater{
    public final static String TYPE_USER = "user";

    public final static String KEY_SESSION_INFO = "EXTRA_SESSION_INFO";
    public final static String KEY_USER_CONFIG = "EXTRA_USER_CONFIG";
    public final static String KEY_CONTACT_IDS = "EXTRA_CONTACT_IDS_LIST";

    public final static String ACTION_CONTACT_UPDATE = "CONTACT_UPDATE_ACTION";
    public final static String KEY_UPDATE_ALL = "CONTACT_UPDATE_ALL";
    public final static String KEY_NEW_TBIDS = "CONTACT_NEW_TBIDS";
    public final static String KEY_UPDATE_TBIDS = "CONTACT_UPDATE_TBIDS";

    private static final String CONTACT_MAP_FILE = "contactmap.json";
    /**
     * In-memory copy of the contact file for the account in contactMapAccountId. Null means
     * nothing is loaded yet, or clearCache has run.
     */
    private ConcurrentHashMap<Integer, Contact> contactMap;
    /**
     * Account id that contactMap was loaded for. getContactMap compares it to decide whether to
     * reload.
     */
    private int contactMapAccountId;

    public ContactManager(Context context) {
        super(context);
    }

    @Override
    public String getName(){
        return TYPE_USER;
    }

    @Override
    public Bundle applyResult(Bundle extras) {
        // A null extras returns null here, not the failure bundle that every other error path
        // returns, so callers must handle null.
        if (extras == null) {
            DebugLog.logError("ContactManager", "Sync Error: extras null.");
            return null;
        }

        String sessionInfoStr = extras.getString(KEY_SESSION_INFO);
        String userConfigStr = extras.getString(KEY_USER_CONFIG);
        // TextUtils.isEmpty treats both a null and an empty string as missing, so either one fails
        // the sync before any JSON parsing.
        if (TextUtils.isEmpty(sessionInfoStr) || TextUtils.isEmpty(userConfigStr)) {
            DebugLog.logError("ContactManager", "Sync Error: SessionInfo/UserConfig null.");
            return buildResultBundle(ACTION_CONTACT_UPDATE);
        }

        ConnectionProfile sessionInfo = StoreHolder.getStore().fromJson(sessionInfoStr, ConnectionProfile.class);
        UserConfig userConfig = StoreHolder.getStore().fromJson(userConfigStr, UserConfig.class);

        // Bundle.getBoolean returns false when the key is absent, so extras without the flag take
        // the incremental path.
        boolean isFullSync = extras.getBoolean("EXTRA_IS_FULL_SYNC");
        if (isFullSync) {
            ArrayList<Integer> contactIds = extras.getIntegerArrayList(KEY_CONTACT_IDS);
            // Only a null list is rejected. An empty list skips the request and writes an empty
            // map, which clears every stored contact for the account.
            if(contactIds == null) {
                DebugLog.logError("ContactManager", "Sync Error: ContactIds null/size==0.");
                return buildResultBundle(ACTION_CONTACT_UPDATE);
            }

            HashMap<Integer, Contact> newContactMap;
            if(contactIds.size() > 0) {
                newContactMap = fetchContactMap(sessionInfo, userConfig, contactIds);
            } else {
                newContactMap = new HashMap<>();
            }

            // The file is written first and then read back, so the cache holds exactly what was
            // saved. The account id is recorded at the same time, so later getContactMap calls for
            // this account reuse it instead of reloading.
            if(writeAccountFile(this.context, sessionInfo.getTbId(), newContactMap, CONTACT_MAP_FILE)){
                contactMap = readAccountFile(this.context, sessionInfo.getTbId(), CONTACT_MAP_FILE, new TypeToken<ConcurrentHashMap<Integer, Contact>>() {}.getType());
                contactMapAccountId = sessionInfo.getTbId();
                // If the read-back yields null, the cache becomes an empty map so that callers
                // never see null.
                if(contactMap == null){
                    contactMap = new ConcurrentHashMap<>();
                }

                DebugLog.logInfo("ContactManager", "Sync Success");
                Bundle sendBack = new Bundle();
                sendBack.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_CONTACT_UPDATE);
                sendBack.putBoolean("UPDATE_SUCCESS", true);

                Bundle resultBundle = new Bundle();
                // KEY_UPDATE_ALL true tells the receiver that the whole set was replaced. This is
                // why no id lists are added in this branch.
                resultBundle.putBoolean(KEY_UPDATE_ALL, true);
                sendBack.putBundle("UPDATE_RESULT_BUNDLE", resultBundle);
                return sendBack;
            } else {
                DebugLog.logError("ContactManager", "Sync Error: Write ContactMap error.");
                return buildResultBundle(ACTION_CONTACT_UPDATE);
            }
        } else {
            JSONObject provisionJO = null;
            // Any exception from parsing, such as a missing or malformed provision string, is
            // caught and leaves provisionJO null, which fails the sync below.
            try {
                provisionJO = new JSONObject(extras.getString("EXTRA_PROVISION_JSON"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (provisionJO == null) {
                DebugLog.logError("NetworkManager", "Sync Error: provisionJO null.");
                return buildResultBundle(ACTION_CONTACT_UPDATE);
            }

            // This local shadows the field, but getContactMap returns the field's own map. Every
            // patch below therefore changes the cached contacts directly, before anything is
            // written.
            ConcurrentHashMap<Integer, Contact> contactMap = getContactMap(sessionInfo.getTbId());

            boolean isChanged = false;
            ArrayList<Integer> newTbIds = new ArrayList<Integer>();
            ArrayList<Integer> updateTbIds = new ArrayList<Integer>();
            Iterator<String> iterator = provisionJO.keys();
            while (iterator.hasNext()) {
                String tbId = iterator.next();
                // Each top-level key must be a decimal integer string. Integer.valueOf throws
                // NumberFormatException on anything else, and nothing here catches it.
                if (contactMap.containsKey(Integer.valueOf(tbId))) {
                    //Exist before, so update it.
                    Contact contact = contactMap.get(Integer.valueOf(tbId));
                    // If the entry is not a JSON object, the contact is left alone and does not
                    // appear in updateTbIds.
                    JSONObject tbObj = provisionJO.optJSONObject(tbId);
                    if(tbObj != null){
                        Iterator<String> keys = tbObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Only the four known keys are applied and others are ignored. Each
                            // field value is an object read through TimedValue.fromJson, and only
                            // its value is used.
                            switch (key) {
                                case "displayName":
                                    JSONObject displayName = tbObj.optJSONObject("displayName");
                                    if (displayName != null) {
                                        contact.setDisplayName(TimedValue.fromJson(displayName).value);
                                    }
                                    break;
                                case "profilePic":
                                    JSONObject avatarUrl = tbObj.optJSONObject("profilePic");
                                    if (avatarUrl != null) {
                                        contact.setAvatarUrl(TimedValue.fromJson(avatarUrl).value);
                                    }
                                    break;
                                case "customFields":
                                    JSONObject customObjs = tbObj.optJSONObject("customFields");
                                    if(customObjs != null) {
                                        Iterator<String> customIte = customObjs.keys();
                                        while (customIte.hasNext()) {
                                            String customKey = customIte.next();
                                            JSONObject customObj = customObjs.optJSONObject(customKey);
                                            if (customObj != null) {
                                                TimedValue timedValue = TimedValue.fromJson(customObj);
                                                // A null or empty value deletes the key and anything
                                                // else stores it. For example, custom key "nick"
                                                // with value "Bo" puts nick→Bo, and a later empty
                                                // value removes "nick".
                                                if(TextUtils.isEmpty(timedValue.value)){
                                                    //Delete custom value.
                                                    contact.getCustomFieldsMapping().remove(customKey);
                                                } else{
                                                    //Add/Update custom value.
                                                    contact.getCustomFieldsMapping().put(customKey, timedValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case "properties":
                                    JSONObject propertyObjs = tbObj.optJSONObject("properties");
                                    if(propertyObjs != null) {
                                        Iterator<String> propertyIte = propertyObjs.keys();
                                        while (propertyIte.hasNext()) {
                                            String propertyKey = propertyIte.next();
                                            JSONObject propertyObj = propertyObjs.optJSONObject(propertyKey);
                                            if (propertyObj != null) {
                                                TimedValue timedValue = TimedValue.fromJson(propertyObj);
                                                if(TextUtils.isEmpty(timedValue.value)){
                                                    //Delete property value.
                                                    contact.getPropertiesMapping().remove(propertyKey);
                                                } else{
                                                    //Add/Update property value.
                                                    contact.getPropertiesMapping().put(propertyKey, timedValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        // The contact counts as updated once its entry is an object, even if none
                        // of its keys matched a case.
                        updateTbIds.add(Integer.valueOf(tbId));
                        isChanged = true;
                    }
                } else {
                    //Not Exsit before, so fetch it from server.
                    newTbIds.add(Integer.valueOf(tbId));
                }
            }

            // Ids missing from the cache are fetched in one request rather than patched, since
            // there is nothing to patch.
            if(newTbIds.size() > 0){
                //do fetch.
                HashMap<Integer, Contact> newContactMap = fetchContactMap(sessionInfo, userConfig, newTbIds);
                // A failed fetch (null) or an empty result does not fail the sync. Those ids are
                // still reported as new and updated, and the sync still reports success.
                if(newContactMap != null && newContactMap.size() > 0) {
                    isChanged = true;
                    contactMap.putAll(newContactMap);
                }
                // New ids appear in both lists. For example, provision keys 5 (cached) and 9 (not
                // cached) give newTbIds [9] and updateTbIds [5, 9].
                updateTbIds.addAll(newTbIds);
            }

            // The file is written only when something changed. If the write fails, the in-memory
            // map keeps the patches even though the file does not.
            if(isChanged && !writeAccountFile(this.context, sessionInfo.getTbId(), contactMap, CONTACT_MAP_FILE)){
                DebugLog.logError("ContactManager", "Sync Error: Write ContactMap error.");
                return buildResultBundle(ACTION_CONTACT_UPDATE);
            }

            DebugLog.logInfo("ContactManager", "Sync Success");
            Bundle sendBack = new Bundle();
            sendBack.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_CONTACT_UPDATE);
            sendBack.putBoolean("UPDATE_SUCCESS", true);

            Bundle resultBundle = new Bundle();
            // KEY_UPDATE_ALL false means the receiver should use the two id lists instead of
            // reloading everything.
            resultBundle.putBoolean(KEY_UPDATE_ALL, false);
            resultBundle.putIntegerArrayList(KEY_NEW_TBIDS, newTbIds);
            resultBundle.putIntegerArrayList(KEY_UPDATE_TBIDS, updateTbIds);
            sendBack.putBundle("UPDATE_RESULT_BUNDLE", resultBundle);
            return sendBack;
        }
    }

    /**
     * Fetches the given ids, merges them into the account's cached map and rewrites the whole
     * file. Returns false if the fetch returns null or the write fails. The request order follows
     * the Set's iteration order.
     */
    public boolean saveContacts(ConnectionProfile sessionInfo, UserConfig userConfig, Set<Integer> tbIds) {
        HashMap<Integer, Contact> contacts = fetchContactMap(sessionInfo, userConfig, new ArrayList<Integer>(tbIds));
        if(contacts == null) {
            return false;
        }

        ConcurrentHashMap<Integer, Contact> contactMap = getContactMap(sessionInfo.getTbId());
        contactMap.putAll(contacts);
        return writeAccountFile(this.context, sessionInfo.getTbId(), contactMap, CONTACT_MAP_FILE);
    }
    /**
     * Builds form parameters and posts them to "api/user". Returns null when the response is null,
     * not successful, or has no data, and otherwise returns the parsed id→Contact map.
     */
    private HashMap<Integer, Contact> fetchContactMap(ConnectionProfile sessionInfo, UserConfig userConfig, ArrayList<Integer> tbIds) {
        //do fetch.
        Map<String, String> params = new HashMap<>();
        params.put("appKey", sessionInfo.getAppKey());
        params.put("clientType", "1");
        params.put("token", sessionInfo.getTokenValue());

        // Ids are joined with commas, so [3, 7, 12] becomes "3,7,12". A null or empty list leaves
        // out the "tbId" parameter entirely.
        if(tbIds != null && tbIds.size() > 0) {
            StringBuilder tbIdBuilder = new StringBuilder();
            String connector = "";
            for (Integer tbId : tbIds) {
                tbIdBuilder.append(connector).append(Integer.toString(tbId));
                connector = ",";
            }
            params.put("tbId", tbIdBuilder.toString());
        }

        // The property and custom-field key lists from userConfig are sent the same way,
        // comma-joined. Each parameter is left out when its list is null or empty.
        ArrayList<String> propertyKeys = userConfig.getProperties();
        if(propertyKeys != null && propertyKeys.size() > 0) {
            StringBuilder propertyKeysBuilder = new StringBuilder();
            String connector = "";
            for (String propertyKey : propertyKeys) {
                propertyKeysBuilder.append(connector).append(propertyKey);
                connector = ",";
            }
            params.put("fields", propertyKeysBuilder.toString());
        }

        ArrayList<String> customKeys = userConfig.getCustomFieldKeys();
        if(customKeys != null && customKeys.size() > 0) {
            StringBuilder customKeysBuilder = new StringBuilder();
            String connector = "";
            for (String customKey : customKeys) {
                customKeysBuilder.append(connector).append(customKey);
                connector = ",";
            }
            params.put("customFields", customKeysBuilder.toString());
        }

        BaseAPIResponse httpResp = ApiHelper.post(ApiUrls.buildUrl("api/user"), params);
        if (httpResp == null || !httpResp.isSuccess() || httpResp.getData() == null) {
            DebugLog.logError("ContactManager", "Sync Error: response null/data null/not success.");
            return null;
        }

        return ApiResponseParser.parseUsers(httpResp.getData());
    }

    /**
     * The first call loads from disk for the given account; later calls for the same account
     * return the cached map, until clearCache is called or another accountId is passed.
     */
    public ConcurrentHashMap<Integer, Contact> getContactMap(int accountId) {
        if(contactMap == null || contactMapAccountId != accountId){
            contactMapAccountId = accountId;
            contactMap = readAccountFile(context, accountId, CONTACT_MAP_FILE, new TypeToken<ConcurrentHashMap<Integer, Contact>>(){}.getType());
            // A missing or unreadable file gives an empty map, so this method never returns null.
            if(contactMap == null){
                contactMap = new ConcurrentHashMap<>();
            }
        }
        return contactMap;
    }
    /**
     * Returns a new list built from the cached values. The list is a snapshot, and its order is
     * whatever the map's iteration gives.
     */
    public ArrayList<Contact> getContactList(int accountId) {
        ConcurrentHashMap<Integer, Contact> map = getContactMap(accountId);
        return new ArrayList<>(map.values());
    }
    /**
     * Only the map is cleared. A null map forces the next getContactMap call to read the file
     * again, whatever contactMapAccountId holds.
     */
    public void clearCache() {
        contactMap = null;
    }

    /**
     * Wraps getContacts for a single id. Returns null unless exactly one contact comes back, for
     * example when the fetch fails.
     */
    public Contact getContact(ConnectionProfile sessionInfo, UserConfig userConfig, int tbId, boolean saveToCache) {
        ArrayList<Integer> tbIds = new ArrayList<>();
        tbIds.add(tbId);
        ArrayList<Contact> contacts = getContacts(sessionInfo, userConfig, tbIds, saveToCache);
        if(contacts == null || contacts.size() != 1) {
            return null;
        }

        return contacts.get(0);
    }

    /**
     * Returns cached contacts first and appends fetched ones after them, so the result is not in
     * the order of tbIds. Ids that are not found anywhere are simply absent.
     */
    public ArrayList<Contact> getContacts(ConnectionProfile sessionInfo, UserConfig userConfig, ArrayList<Integer> tbIds, boolean saveToCache) {
        ArrayList<Contact> cacheList = new ArrayList<>();
        ArrayList<Integer> missIds = new ArrayList<>();
        ConcurrentHashMap<Integer, Contact> contactMap = getContactMap(sessionInfo.getTbId());

        for(Integer tbId : tbIds) {
            Contact contact = contactMap.get(tbId);
            if(contact != null) {
                cacheList.add(contact);
            } else {
                missIds.add(tbId);
            }
        }

        // All cache misses go out in one request. A failed or empty fetch just returns the cached
        // hits.
        if(missIds.size() > 0) {
            HashMap<Integer, Contact> contacts = fetchContactMap(sessionInfo, userConfig, missIds);
            if(contacts != null && contacts.size()>0) {
                cacheList.addAll(contacts.values());
                if(saveToCache) {
                    // this.contactMap is the same object as the local map, so saveToCache adds the
                    // fetched contacts only in memory. They reach the file only when a later sync
                    // or saveContacts writes it.
                    this.contactMap.putAll(contacts);
                }
            }
        }

        return cacheList;
    }
}
