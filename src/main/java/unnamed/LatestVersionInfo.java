package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * Newest app version announced by the server in "data.latestVersion" of the login response;
 * stored as JSON by SessionStore.
 */
public class LatestVersionInfo {

    @SerializedName("version")
    private String version;

    @SerializedName("downloadLink")
    private String downloadLink;

    @SerializedName("releaseMessage")
    private String releaseMessage;

    public LatestVersionInfo(String version, String downloadLink, String releaseMessage) {
        this.version = version;
        this.downloadLink = downloadLink;
        this.releaseMessage = releaseMessage;
    }
}
