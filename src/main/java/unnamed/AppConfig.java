package unnamed;

import java.util.concurrent.ConcurrentHashMap;

// 应用配置信息
public class AppConfig {

    @bsm(a = "appName")
    private String appName;

    @bsm(a = "logoUrl")
    private String logoUrl;

    /**
     * Uses ConcurrentHashMap, so get and put need no outside locking, but a null key or value
     * throws.
     */
    @bsm(a = "configMapping")
    private ConcurrentHashMap<String, String> configMapping;

    @bsm(a = "customFieldsMapping")
    private ConcurrentHashMap<String, CustomField> customFieldsMapping;

    // 下面是配置项的Key
    @bsm(a = "defaultNetwork")
    public static final String DEFAULT_NETWORK = "DEFAULT_NETWORK";
    @bsm(a = "unreadDays")
    public static final String UNREAD_DAYS = "UNREAD_DAYS";
    @bsm(a = "unreadCount")
    public static final String UNREAD_COUNT = "UNREAD_COUNT";
    @bsm(a = "defaultGroupPermissionLevel")
    public static final String DEFAULT_GROUP_PERMISSION_LEVEL = "DEFAULT_GROUP_PERMISSION_LEVEL";
    @bsm(a = "defaultGroupCreatorPermissionLevel")
    public static final String DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL = "DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL";
    @bsm(a = "voiceMaxSeconds")
    public static final String VOICE_MAX_SECONDS = "VOICE_MAX_SECONDS";
    @bsm(a = "voiceMaxSecondsSoft")
    public static final String VOICE_MAX_SECONDS_SOFT = "VOICE_MAX_SECONDS_SOFT";
    @bsm(a = "maxGroupSize")
    public static final String MAX_GROUP_SIZE = "MAX_GROUP_SIZE";
    @bsm(a = "openGroupEnabled")
    public static final String OPEN_GROUP_ENABLED = "OPEN_GROUP_ENABLED";
    @bsm(a = "enableRecall")
    public static final String ENABLE_RECALL = "enableRecall";
    @bsm(a = "allowRecallDuration")
    public static final String ALLOW_RECALL_DURATION = "allowRecallDuration";
    @bsm(a = "enableSSOReverifyCredential")
    public static final String ENABLE_SSO_REVERIFY_CREDENTIAL = "enableSSOReverifyCredential";
    @bsm(a = "ssoReverifyCredentialPeriod")
    public static final String SSO_REVERIFY_CREDENTIAL_PERIOD = "ssoReverifyCredentialPeriod";
    @bsm(a = "availableModules")
    public static final String AVAILABLE_MODULES = "availableModules";
    @bsm(a = "changePasswordType")
    public static final String CHANGE_PWD_TYPE = "CHANGE_PWD_TYPE";
    @bsm(a = "enableDisplayOfUsername")
    public static final String ENABLE_DISPLAY_OF_USERNAME = "enableDisplayOfUsername";
    @bsm(a = "disableSaveContactToDevice")
    public static final String DISABLE_SAVE_CONTACT_TO_DEVICE = "disableSaveContactToDevice";
    @bsm(a = "enableNormalUserReverifyCredential")
    public static final String ENABLE_NORMAL_USER_REVERIFY_CREDENTIAL = "enableNormalUserReverifyCredential";
    @bsm(a = "normalUserReverifyCredentialPeriod")
    public static final String NORMAL_USER_REVERIFY_CREDENTIAL_PERIOD = "normalUserReverifyCredentialPeriod";
    @bsm(a = "PWD_STRENGTH_ENABLE")
    public static final String PWD_STRENGTH_ENABLE = "PWD_STRENGTH_ENABLE";
    @bsm(a = "PWD_MIN_LENGTH")
    public static final String PWD_MIN_LENGTH = "PWD_MIN_LENGTH";
    @bsm(a = "PWD_MIN_NUM")
    public static final String PWD_MIN_NUM = "PWD_MIN_NUM";
    @bsm(a = "PWD_MIN_LC")
    public static final String PWD_MIN_LC = "PWD_MIN_LC";
    @bsm(a = "PWD_MIN_UC")
    public static final String PWD_MIN_UC = "PWD_MIN_UC";
    @bsm(a = "PWD_MIN_SYMB")
    public static final String PWD_MIN_SYMB = "PWD_MIN_SYMB";
    @bsm(a = "userTitleFormat")
    public static final String USER_TITLE_FORMAT = "userTitleFormat";


    /**
     * Starts with empty maps, so the getters below return a usable map for this constructor.
     */
    public AppConfig(String appName, String logoUrl) {
        this.appName = appName;
        this.logoUrl = logoUrl;
        this.configMapping = new ConcurrentHashMap<>();
        this.customFieldsMapping = new ConcurrentHashMap<>();
    }

    /**
     * The maps are stored as given and are not copied.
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
     * Returns null when the key is absent.
     */
    public String getConfigValue(String key) {
        return configMapping.get(key);
    }

    public ConcurrentHashMap<String, CustomField> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    /**
     * Returns null for an unknown id.
     */
    public CustomField getCustomField(String customFieldId) {
        return customFieldsMapping.get(customFieldId);
    }

}
