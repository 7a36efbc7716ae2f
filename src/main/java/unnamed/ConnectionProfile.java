/*
 * Bundles the settings for reaching a server: an id, app key, optional company id, an AccessToken,
 * login name and password, an auth token, host, an SSL switch and a list of LabeledPosition
 * entries. The @SerializedName keys fix the JSON names Gson reads and writes. Renaming a Java
 * field is harmless, but changing a key breaks JSON written under the old key. Only username and
 * password can change after construction, and getTokenValue reaches through to the nested
 * AccessToken.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

public class ConnectionProfile {

    @SerializedName("tbId")
    private int tbId;

    @SerializedName("appKey")
    private String appKey;

    @SerializedName("comId")
    private String comId;

    @SerializedName("accessToken")
    private AccessToken accessToken;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("host")
    private String host;

    /**
     * Kept under the JSON key isSSLEnable, which is spelled differently from the field.
     */
    @SerializedName("isSSLEnable")
    private boolean sslEnabled;

    @SerializedName("connectionList")
    private ArrayList<LabeledPosition> connectionList;

    /**
     * Leaves comId null, so getComId returns null for profiles built this way; use the other
     * constructor when a company id is known.
     */
    public ConnectionProfile(int tbId, String appKey, AccessToken accessToken, String username,
                             String password, String authToken, String host, boolean sslEnabled,
                             ArrayList<LabeledPosition> connectionList) {
        this.tbId = tbId;
        this.appKey = appKey;
        this.accessToken = accessToken;
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.host = host;
        this.sslEnabled = sslEnabled;
        // The list is kept by reference, not copied, so changes made by the caller or through
        // getConnectionList show up in this profile.
        this.connectionList = connectionList;
    }


    public ConnectionProfile(int tbId, String appKey, String comId, AccessToken accessToken, String username,
                             String password, String authToken, String host, boolean sslEnabled,
                             ArrayList<LabeledPosition> connectionList) {
        this.tbId = tbId;
        this.appKey = appKey;
        this.comId = comId;
        this.accessToken = accessToken;
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.host = host;
        this.sslEnabled = sslEnabled;
        this.connectionList = connectionList;
    }

    public int getTbId() {
        return tbId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getComId(){
        return comId;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getTokenValue() {
        // Returns null instead of throwing when no AccessToken was supplied.
        return accessToken != null ? accessToken.getToken() : null;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getHost() {
        return host;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public ArrayList<LabeledPosition> getConnectionList() {
        return connectionList;
    }
}
