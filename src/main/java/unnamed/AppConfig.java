/*
 * Holds application-wide settings: a name, a logo URL, a string-to-string settings map read
 * through getConfigValue, and a map of CustomField objects looked up by string. Both maps are
 * ConcurrentHashMap instances, so separate threads can read and update entries without outside
 * locking. The getters return the live maps, so any change a caller makes is seen by later
 * lookups. The static string constants name the known setting keys.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.concurrent.ConcurrentHashMap;

// 应用配置信息
public class AppConfig {

    @SerializedName("appName")
    private String appName;

    @SerializedName("logoUrl")
    private String logoUrl;

    /**
     * Values are stored as plain strings, so a numeric or boolean setting comes back as text from
     * getConfigValue and must be parsed by the reader.
     */
    @SerializedName("configMapping")
    private ConcurrentHashMap<String, String> configMapping;

    /**
     * CustomField objects keyed by the same string that getCustomField receives as customFieldId.
     */
    @SerializedName("customFieldsMapping")
    private ConcurrentHashMap<String, CustomField> customFieldsMapping;

    // 下面是配置项的Key
    @SerializedName("defaultNetwork")
    public static final String DEFAULT_NETWORK = "DEFAULT_NETWORK";
    /**
     * Gson leaves static fields out of serialization by default, so these SerializedName
     * annotations change nothing in the JSON; only the constants' string values matter.
     */
    @SerializedName("unreadDays")
    public static final String UNREAD_DAYS = "UNREAD_DAYS";
    @SerializedName("unreadCount")
    public static final String UNREAD_COUNT = "UNREAD_COUNT";
    @SerializedName("defaultGroupPermissionLevel")
    public static final String DEFAULT_GROUP_PERMISSION_LEVEL = "DEFAULT_GROUP_PERMISSION_LEVEL";
    @SerializedName("defaultGroupCreatorPermissionLevel")
    public static final String DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL = "DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL";
    @SerializedName("voiceMaxSeconds")
    public static final String VOICE_MAX_SECONDS = "VOICE_MAX_SECONDS";
    @SerializedName("voiceMaxSecondsSoft")
    public static final String VOICE_MAX_SECONDS_SOFT = "VOICE_MAX_SECONDS_SOFT";
    @SerializedName("maxGroupSize")
    public static final String MAX_GROUP_SIZE = "MAX_GROUP_SIZE";
    @SerializedName("openGroupEnabled")
    public static final String OPEN_GROUP_ENABLED = "OPEN_GROUP_ENABLED";
    /**
     * From here the key values mix upper snake case and camelCase, and map keys match
     * case-sensitively, so a lookup must use the constant's exact value.
     */
    @SerializedName("enableRecall")
    public static final String ENABLE_RECALL = "enableRecall";
    @SerializedName("allowRecallDuration")
    public static final String ALLOW_RECALL_DURATION = "allowRecallDuration";
    @SerializedName("enableSSOReverifyCredential")
    public static final String ENABLE_SSO_REVERIFY_CREDENTIAL = "enableSSOReverifyCredential";
    @SerializedName("ssoReverifyCredentialPeriod")
    public static final String SSO_REVERIFY_CREDENTIAL_PERIOD = "ssoReverifyCredentialPeriod";
    @SerializedName("availableModules")
    public static final String AVAILABLE_MODULES = "availableModules";
    @SerializedName("changePasswordType")
    public static final String CHANGE_PWD_TYPE = "CHANGE_PWD_TYPE";
    @SerializedName("enableDisplayOfUsername")
    public static final String ENABLE_DISPLAY_OF_USERNAME = "enableDisplayOfUsername";
    @SerializedName("disableSaveContactToDevice")
    public static final String DISABLE_SAVE_CONTACT_TO_DEVICE = "disableSaveContactToDevice";
    @SerializedName("enableNormalUserReverifyCredential")
    public static final String ENABLE_NORMAL_USER_REVERIFY_CREDENTIAL = "enableNormalUserReverifyCredential";
    @SerializedName("normalUserReverifyCredentialPeriod")
    public static final String NORMAL_USER_REVERIFY_CREDENTIAL_PERIOD = "normalUserReverifyCredentialPeriod";
    @SerializedName("PWD_STRENGTH_ENABLE")
    public static final String PWD_STRENGTH_ENABLE = "PWD_STRENGTH_ENABLE";
    @SerializedName("PWD_MIN_LENGTH")
    public static final String PWD_MIN_LENGTH = "PWD_MIN_LENGTH";
    @SerializedName("PWD_MIN_NUM")
    public static final String PWD_MIN_NUM = "PWD_MIN_NUM";
    @SerializedName("PWD_MIN_LC")
    public static final String PWD_MIN_LC = "PWD_MIN_LC";
    @SerializedName("PWD_MIN_UC")
    public static final String PWD_MIN_UC = "PWD_MIN_UC";
    @SerializedName("PWD_MIN_SYMB")
    public static final String PWD_MIN_SYMB = "PWD_MIN_SYMB";
    @SerializedName("userTitleFormat")
    public static final String USER_TITLE_FORMAT = "userTitleFormat";


    /**
     * Starts with empty maps, so getConfigValue and getCustomField return null for unknown keys
     * instead of failing.
     */
    public AppConfig(String appName, String logoUrl) {
        this.appName = appName;
        this.logoUrl = logoUrl;
        this.configMapping = new ConcurrentHashMap<>();
        this.customFieldsMapping = new ConcurrentHashMap<>();
    }

    /**
     * Keeps the caller's map references as they are, so later changes through either reference are
     * shared; a null map makes the matching lookup method throw NullPointerException.
     */
    public AppConfig(String appName, String logoUrl, ConcurrentHashMap<String, String> configMapping, ConcurrentHashMap<String, CustomField> customFieldsMapping) {
        this.appName = appName;
        this.logoUrl = logoUrl;
        this.configMapping = configMapping;
        this.customFieldsMapping = customFieldsMapping;
    }

    public String getAppName() {
        return appName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public ConcurrentHashMap<String, String> getConfigMapping() {
        return configMapping;
    }

    /**
     * Returns null for an absent key; a null key throws NullPointerException because
     * ConcurrentHashMap rejects null keys.
     */
    public String getConfigValue(String key) {
        return configMapping.get(key);
    }

    public ConcurrentHashMap<String, CustomField> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    /**
     * Same null rules as getConfigValue: null when the id is absent, NullPointerException for a
     * null id.
     */
    public CustomField getCustomField(String customFieldId) {
        return customFieldsMapping.get(customFieldId);
    }

}
