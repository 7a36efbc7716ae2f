/*
 * Fetches an account's application configuration from the server, stores it as per-account files,
 * and reads those files back. A caller passes extras holding a session-info JSON string and a
 * full-sync flag to applyResult, which turns the string into a ConnectionProfile. It then calls
 * fetchConfiguration to POST to the application endpoint and parse the response, and
 * saveConfiguration to write each section under the profile's tbId. The getters and the static
 * getPushMapping later load those same files by account id, so a section's write and read must use
 * the same file name and type.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and persists application configuration.
 */
public class ConfigManager extends ProvisioningUpdater {
    /**
     * Passed as the action to every result this class returns, except the null returned when
     * fetching fails.
     */
    public static final String ACTION_CONFIG_UPDATE = "CONFIG_UPDATE_ACTION";
    /**
     * One file per configuration section; saveConfiguration writes each one and a matching getter
     * reads it back.
     */
    private static final String APPLICATION_CONFIG_FILE = "applicationConfig.json";
    private static final String NETWORK_CONFIG_FILE = "networkConfig.json";
    private static final String GROUP_CONFIG_FILE = "groupConfig.json";
    private static final String USER_CONFIG_FILE = "userConfig.json";
    private static final String PUSH_MAPPING_FILE = "pushMapping.json";
    public static final String MODULE_NAME = "application";

    public ConfigManager(Context context) {
        super(context);
    }

    @Override
    public Bundle applyResult(Bundle extras) {
        // Missing extras or an unreadable profile yield a bundle from buildResultBundle, while a
        // failed fetch further down returns null, so callers must handle both shapes.
        if (extras == null) {
            DebugLog.logError("ConfigManager", "Sync Error: extras null.");
            return buildResultBundle(ACTION_CONFIG_UPDATE);
        }

        String sessionInfo = extras.getString("EXTRA_SESSION_INFO");
        // The session info must be JSON for a ConnectionProfile, since its app key, token and tbId
        // drive both the request and the file location.
        ConnectionProfile profile = StoreHolder.getStore().fromJson(sessionInfo, ConnectionProfile.class);
        if (profile == null) {
            DebugLog.logError("ConfigManager", "Sync Error: SessionInfo null.");
            return buildResultBundle(ACTION_CONFIG_UPDATE);
        }

        // Full and incremental sync currently run the same steps
        boolean isFullSync = extras.getBoolean("EXTRA_IS_FULL_SYNC");
        if (isFullSync) {
            // A null config covers a missing response, an unsuccessful one and one without data;
            // here it yields null rather than a result bundle.
            ConfigBundle config = fetchConfiguration(profile);
            if (config == null) {
                DebugLog.logError("ConfigManager", "Sync Error: TBConfiguration null.");
                return null;
            }
            // True only when all four core sections were written; the push mapping never affects
            // it.
            boolean saved = saveConfiguration(profile, config);
            if (saved) {
                DebugLog.logInfo("ConfigManager", "Sync Success: Full Sync");
                Bundle result = new Bundle();
                result.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_CONFIG_UPDATE);
                result.putBoolean("UPDATE_SUCCESS", true);
                return result;
            } else {
                // Apart from this warning level, the branch matches the incremental one below,
                // which logs the same failure as an error.
                DebugLog.logWarning("ConfigManager", "Sync Finish: Save TBConfiguration errors");
                return buildResultBundle(ACTION_CONFIG_UPDATE);
            }
        } else {
            ConfigBundle config = fetchConfiguration(profile);
            if (config == null) {
                DebugLog.logError("ConfigManager", "Sync Error: TBConfiguration null.");
                return null;
            }
            boolean saved = saveConfiguration(profile, config);
            if (saved) {
                DebugLog.logInfo("ConfigManager", "Sync Success: Full Sync");
                Bundle result = new Bundle();
                result.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_CONFIG_UPDATE);
                result.putBoolean("UPDATE_SUCCESS", true);
                return result;
            } else {
                DebugLog.logError("ConfigManager", "Sync Finish: Save TBConfiguration errors");
                return buildResultBundle(ACTION_CONFIG_UPDATE);
            }
        }
    }

    /**
     * Sends the profile's app key and token as POST parameters and asks for the push mapping
     * through additionalFields. The parsed bundle is returned only when the response exists,
     * reports success and carries data; otherwise the result is null.
     */
    private ConfigBundle fetchConfiguration(ConnectionProfile profile) {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", profile.getAppKey());
        params.put("clientType", "1");
        params.put("token", profile.getTokenValue());
        params.put("additionalFields", "pushMapping");

        BaseAPIResponse response = ApiHelper.post(
                ApiUrls.buildUrl("api/application"), params);
        if (response != null && response.isSuccess() && response.getData() != null) {
            return ApiResponseParser.parseAppConfig(response.getData());
        } else {
            DebugLog.logError("ConfigManager", "Sync Error: response null/data null/not success.");
            return null;
        }
    }

    /**
     * Sections are written one after another, and a failure or a null section only logs, so later
     * sections are still attempted. For example, if the network config is null, the application,
     * group and user files are still written and the method returns false, leaving a partial set
     * on disk.
     */
    private boolean saveConfiguration(ConnectionProfile profile, ConfigBundle config) {
        boolean appConfigSaved = false;
        boolean networkConfigSaved = false;
        boolean groupConfigSaved = false;
        boolean userConfigSaved = false;

        // ApplicationConfig
        AppConfig appConfig = config.getApplicationConfig();
        if (appConfig != null) {
            appConfigSaved = writeAccountFile(context, profile.getTbId(), appConfig, APPLICATION_CONFIG_FILE);
            if (!appConfigSaved) {
                DebugLog.logError("ConfigManager", "Sync Error: Write ApplicationConfig error.");
            }
        } else {
            DebugLog.logError("ConfigManager", "Sync Error: ApplicationConfig null when write.");
        }

        // NetworkConfig
        NetworkConfig networkConfig = config.getNetworkConfig();
        if (networkConfig != null) {
            networkConfigSaved = writeAccountFile(context, profile.getTbId(), networkConfig, NETWORK_CONFIG_FILE);
            if (!networkConfigSaved) {
                DebugLog.logError("ConfigManager", "Sync Error: Write NetworkConfig error.");
            }
        } else {
            DebugLog.logError("ConfigManager", "Sync Error: NetworkConfig null when write.");
        }

        // GroupConfig
        GroupConfig groupConfig = config.getGroupConfig();
        if (groupConfig != null) {
            groupConfigSaved = writeAccountFile(context, profile.getTbId(), groupConfig, GROUP_CONFIG_FILE);
            if (!groupConfigSaved) {
                DebugLog.logError("ConfigManager", "Sync Error: Write GroupConfig error.");
            }
        } else {
            DebugLog.logError("ConfigManager", "Sync Error: GroupConfig null when write.");
        }

        // UserConfig
        UserConfig userConfig = config.getUserConfig();
        if (userConfig != null) {
            userConfigSaved = writeAccountFile(context, profile.getTbId(), userConfig, USER_CONFIG_FILE);
            if (!userConfigSaved) {
                DebugLog.logError("ConfigManager", "Sync Error: Write UserConfig error.");
            }
        } else {
            DebugLog.logError("ConfigManager", "Sync Error: UserConfig null when write.");
        }

        // PushMapping
        JSONObject pushMapping = config.getPushMapping();
        if (pushMapping != null) {
            // Stored as the JSON text. Its write result is ignored, so a failed push-mapping write
            // still allows a successful sync.
            writeAccountFile(context, profile.getTbId(), pushMapping.toString(), PUSH_MAPPING_FILE);
        }

        // Success requires all four flags; any section that was null or failed to write makes this
        // false.
        return appConfigSaved && networkConfigSaved && groupConfigSaved && userConfigSaved;
    }

    /**
     * The TypeToken gives readAccountFile the target type for the stored JSON, and the cast
     * matches the type that saveConfiguration wrote to this file.
     */
    public AppConfig getApplicationConfig(int accountId) {
        return (AppConfig) readAccountFile(context, accountId, APPLICATION_CONFIG_FILE,
                new TypeToken<AppConfig>() {}.getType());
    }

    public NetworkConfig getNetworkConfig(int accountId) {
        return (NetworkConfig) readAccountFile(context, accountId, NETWORK_CONFIG_FILE,
                new TypeToken<NetworkConfig>() {}.getType());
    }

    public GroupConfig getGroupConfig(int accountId) {
        return (GroupConfig) readAccountFile(context, accountId, GROUP_CONFIG_FILE,
                new TypeToken<GroupConfig>() {}.getType());
    }

    public UserConfig getUserConfig(int accountId) {
        return (UserConfig) readAccountFile(context, accountId, USER_CONFIG_FILE,
                new TypeToken<UserConfig>() {}.getType());
    }

    /**
     * Static, so it needs only a Context and no instance. It reads the stored text and parses it
     * into a JSONObject, returning null when the text is not valid JSON.
     */
    public static JSONObject getPushMapping(Context context, int accountId) {
        String content = (String) readAccountFile(context, accountId, PUSH_MAPPING_FILE,
                String.class);
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getName() {
        // Reports the module name defined above as this updater's name.
        return MODULE_NAME;
    }
}
