/*
 * Groups the application, network, group and user configurations with a raw push mapping object.
 * The constructor stores each reference as given and the getters return them unchanged, so any of
 * them may be null.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import org.json.JSONObject;

public class ConfigBundle {
    @SerializedName("applicationConfig")
    private AppConfig applicationConfig;
    @SerializedName("groupConfig")
    private GroupConfig groupConfig;
    @SerializedName("NetworkConfig")
    private NetworkConfig networkConfig;
    /**
     * Kept as an org.json object rather than parsed into typed fields.
     */
    @SerializedName("pushMapping")
    private JSONObject pushMapping;
    @SerializedName("userConfig")
    private UserConfig userConfig;

    /**
     * Arguments go in the order application, network, group, user, push mapping, which differs
     * from the order the fields are declared.
     */
    public ConfigBundle(AppConfig appConfig, NetworkConfig networkConfig2, GroupConfig groupConfig2, UserConfig userConfig2, JSONObject jSONObject) {
        this.applicationConfig = appConfig;
        this.networkConfig = networkConfig2;
        this.groupConfig = groupConfig2;
        this.userConfig = userConfig2;
        this.pushMapping = jSONObject;
    }

    public AppConfig getApplicationConfig() {
        return this.applicationConfig;
    }

    public NetworkConfig getNetworkConfig() {
        return this.networkConfig;
    }

    public GroupConfig getGroupConfig() {
        return this.groupConfig;
    }

    public UserConfig getUserConfig() {
        return this.userConfig;
    }

    public JSONObject getPushMapping() {
        return this.pushMapping;
    }
}
