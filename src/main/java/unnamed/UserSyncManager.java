/*
 * Applies a user sync request carried in a Bundle and saves the resulting User to the account's
 * user.json. applyResult reads a ConnectionProfile from the extras, then either fetches the whole
 * user from the api/user/me endpoint (full sync) or loads the stored user and applies changed
 * fields from a provisioning JSON (incremental sync). Both paths end by writing the user through
 * writeAccountFile. Each handled failure except missing extras logs an error and returns
 * buildResultBundle(ACTION_USER_UPDATE); success returns a Bundle with the action and
 * UPDATE_SUCCESS set to true.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户同步管理器
 */
public class UserSyncManager extends ProvisioningUpdater {
    // 类型
    public static final String USER_TYPE = "user";
    // 同步结果的Action
    public static final String ACTION_USER_UPDATE = "USER_UPDATE_ACTION";
    // extras中SessionInfo的Key
    public static final String EXTRA_SESSION_INFO_KEY = "EXTRA_SESSION_INFO";
    // 本地文件名称
    private static final String USER_FILE_NAME = "user.json";

    public UserSyncManager(Context context) {
        super(context);
    }

    @Override
    public Bundle applyResult(Bundle extras) {
        // Missing extras is the only case that returns null instead of a bundle, so callers must
        // handle both.
        if (extras == null) {
            DebugLog.logError("UserManager", "Sync Error: extras null.");
            return null;
        }

        // 从extras中获得SessionInfo对象
        String sessionInfoJsonStr = extras.getString(EXTRA_SESSION_INFO_KEY);
        // An absent or empty profile string fails before any fetch or file access, since the
        // profile supplies the tbId for the file and the appKey and token for the API.
        if (TextUtils.isEmpty(sessionInfoJsonStr)) {
            DebugLog.logError("UserManager", "Sync Error: SessionInfo null.");
            return buildResultBundle(ACTION_USER_UPDATE);
        }
        ConnectionProfile sessionInfo = StoreHolder.getStore().fromJson(sessionInfoJsonStr, ConnectionProfile.class);

        // 是否全量更新
        boolean isFullSync = extras.getBoolean("EXTRA_IS_FULL_SYNC");
        if (isFullSync) {    // 全量更新，通过API抓取
            // 全量同步，通过API从服务器抓取数据再持久化保存
            User user = fetchUser(sessionInfo);
            if (user == null) { // 抓取失败则直接返回
                DebugLog.logError("UserManager", "Sync Error: Get User by API fail.");
                return buildResultBundle(ACTION_USER_UPDATE);
            }
            boolean writeI = writeAccountFile(context, sessionInfo.getTbId(), user, USER_FILE_NAME);
            // 持久化失败则直接返回
            if (!writeI) {
                DebugLog.logError("UserManager", "Sync Error: Write User error.");
                return buildResultBundle(ACTION_USER_UPDATE);
            }
        } else {                // 增量同步，直接应用增量更新到本地文件即可
            // 从extras中获得Json对象
            JSONObject provisionJO = null;
            // A missing or malformed payload makes the constructor throw; the exception is only
            // printed, leaving provisionJO null so the check below reports failure.
            try {
                provisionJO = new JSONObject(extras.getString("EXTRA_PROVISION_JSON"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (provisionJO == null) {
                DebugLog.logError("UserManager", "Sync Error: provisionJO null.");
                return buildResultBundle(ACTION_USER_UPDATE);
            }
            // 从文件读取用户
            User user = loadUser(sessionInfo.getTbId());
            // 更新各个字段
            Iterator<String> keys = provisionJO.keys();
            // Each top-level key is handled on its own: unknown keys fall through the switch and
            // are ignored, and a value that is not a JSON object is skipped because optJSONObject
            // returns null. Only the value part of each parsed TimedValue is used.
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject configValueJo;
                TimedValue timedValue;
                switch (key) {
                    case "displayName":
                        JSONObject displayNameJo = provisionJO.optJSONObject(key);
                        if (displayNameJo != null) {
                            user.setDisplayName(TimedValue.fromJson(displayNameJo).value);
                        }
                        break;
                    // The profilePic key updates the avatar URL.
                    case "profilePic":
                        JSONObject profilePicJo = provisionJO.optJSONObject(key);
                        if (profilePicJo != null) {
                            user.setAvatarUrl(TimedValue.fromJson(profilePicJo).value);
                        }
                        break;
                    case "customFields":
                        JSONObject customFieldsJo = provisionJO.optJSONObject(key);
                        if (customFieldsJo != null) {
                            Iterator<String> cfKeys = customFieldsJo.keys();
                            while (cfKeys.hasNext()) {
                                String cfKey = cfKeys.next();
                                JSONObject cfJo = customFieldsJo.optJSONObject(cfKey);
                                if (cfJo == null) {
                                    continue;
                                }
                                timedValue = TimedValue.fromJson(cfJo);
                                // 说明被删除，从Mapping中删除字段，否则更新字段
                                if (TextUtils.isEmpty(timedValue.value)) {
                                    user.getCustomFieldsMapping().remove(cfKey);
                                } else {
                                    user.getCustomFieldsMapping().put(cfKey, timedValue.value);
                                }
                            }
                        }
                        break;
                    // Same remove-or-put rule as customFields, applied to the properties map.
                    case "properties":
                        JSONObject propertiesJO = provisionJO.optJSONObject(key);
                        if (propertiesJO != null) {
                            Iterator<String> propKeys = propertiesJO.keys();
                            while (propKeys.hasNext()) {
                                String propKey = propKeys.next();
                                JSONObject propJo = propertiesJO.optJSONObject(propKey);
                                if (propJo == null) {
                                    continue;
                                }
                                timedValue = TimedValue.fromJson(propJo);
                                // 说明被删除，从Mapping中删除字段，否则更新字段
                                if (TextUtils.isEmpty(timedValue.value)) {
                                    user.getPropertiesMapping().remove(propKey);
                                } else {
                                    user.getPropertiesMapping().put(propKey, timedValue.value);
                                }
                            }
                        }
                        break;
                    case "configure":
                        JSONObject configureJO = provisionJO.optJSONObject(key);
                        if (configureJO == null) {
                            // This break leaves the top-level case, so the loop moves to the next
                            // provisioning key; inside the inner switch a break only leaves that
                            // switch, so a bad entry skips to the next configure key.
                            break;
                        }
                        Iterator<String> configKeys = configureJO.keys();
                        while (configKeys.hasNext()) {
                            String configKey = configKeys.next();
                            // Configure keys not listed here are ignored.
                            switch (configKey) {
                                case "PUSH_SOUND":
                                    configValueJo = configureJO.optJSONObject(configKey);
                                    if (configValueJo == null) {
                                        break;
                                    }
                                    timedValue = TimedValue.fromJson(configValueJo);
                                    user.getUserConfigure().setPushSound(timedValue.value);
                                    break;
                                case "PUSH_DISABLE":
                                    configValueJo = configureJO.optJSONObject(configKey);
                                    if (configValueJo == null) {
                                        break;
                                    }
                                    timedValue = TimedValue.fromJson(configValueJo);
                                    // Only "true" in any letter case, such as "TRUE", turns the
                                    // flag on; "yes" or "1" gives false.
                                    user.getUserConfigure().setPushDisable(timedValue.value.equalsIgnoreCase("true"));
                                    break;
                                case "PUSH_TEXT_PREVIEW":
                                    configValueJo = configureJO.optJSONObject(configKey);
                                    if (configValueJo == null) {
                                        break;
                                    }
                                    timedValue = TimedValue.fromJson(configValueJo);
                                    user.getUserConfigure().setPushTextPreview(timedValue.value.equalsIgnoreCase("true"));
                                    break;
                                case "PUSH_DISABLE_GROUP":
                                    JSONObject groupsJo = configureJO.optJSONObject(configKey);
                                    if (groupsJo == null) {
                                        break;
                                    }
                                    // optInt returns 0 when opt is absent or not numeric, so only
                                    // an explicit 2 removes; every other value, including a
                                    // missing one, is treated as an add.
                                    int opt = groupsJo.optInt("opt");
                                    if(opt==2){//说明需要删除
                                        // The int is autoboxed to Integer, matching the map's key
                                        // type, so remove finds the entry; a missing value reads
                                        // as 0 and removes group 0 if present.
                                        int value = groupsJo.optInt("value");
                                        user.getUserConfigure().getPushDisabledGroupMapping().remove(value);
                                    }else {
                                        // Here the value is an object from group-id strings to
                                        // numbers in text; for example {"15":"123"} puts 15 mapped
                                        // to 123L.
                                        JSONObject mappingJo = groupsJo.optJSONObject("value");
                                        if (mappingJo == null) {
                                            break;
                                        }
                                        Iterator<String> groupIds = mappingJo.keys();
                                        while (groupIds.hasNext()) {
                                            String groupIdStr = groupIds.next();
                                            // A key or value that does not parse is printed and
                                            // skipped, so the remaining entries still apply.
                                            try {
                                                int groupId = Integer.parseInt(groupIdStr);
                                                String dateStr = mappingJo.optString(groupIdStr);
                                                long date = Long.parseLong(dateStr);
                                                user.getUserConfigure().getPushDisabledGroupMapping().put(groupId, date);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
            // Edits so far live only in the local user object; if this write fails they are
            // dropped and the failure bundle is returned.
            boolean writeI = writeAccountFile(context, sessionInfo.getTbId(), user, USER_FILE_NAME);
            // 持久化失败则直接返回
            if (!writeI) {
                DebugLog.logError("UserManager", "Sync Error: Write User error.");
                return buildResultBundle(ACTION_USER_UPDATE);
            }
        }

        // Reached only after a successful write on either path.
        DebugLog.logInfo("UserManager", "Sync Success");
        Bundle bundle = new Bundle();
        bundle.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_USER_UPDATE);
        bundle.putBoolean("UPDATE_SUCCESS", true);
        return bundle;
    }

    /**
     * 通过API获得当前用户信息
     *
     * @param sessionInfo 连接认证信息
     * @return 用户信息，失败时为null
     */
    private User fetchUser(ConnectionProfile sessionInfo) {
        // Returns null on a null response, an unsuccessful one or one without data; otherwise
        // ApiResponseParser turns the data into the User that full sync writes.
        String serverUrl = ApiUrls.buildUrl("api/user/me");

        // Sends the profile's app key and token plus a fixed clientType of "1".
        Map<String, String> params = new HashMap<>();
        params.put("appKey", sessionInfo.getAppKey());
        params.put("clientType", "1");
        params.put("token", sessionInfo.getTokenValue());

        BaseAPIResponse response = ApiHelper.post(serverUrl, params);
        if (response == null || !response.isSuccess() || response.getData() == null) {
            DebugLog.logError("UserManager", "Sync Error: response null/data null/not success.");
            return null;
        }
        return ApiResponseParser.parseCurrentUser(response.getData());
    }

    public User loadUser(int tbId) {
        // Reads user.json for the given account and casts the result to User; being public, it
        // lets code outside applyResult read the stored user too.
        return (User) readAccountFile(context, tbId, USER_FILE_NAME, User.class);
    }

    @Override
    public String getName() {
        // Overrides the updater's name with USER_TYPE, the string "user".
        return USER_TYPE;
    }
}
