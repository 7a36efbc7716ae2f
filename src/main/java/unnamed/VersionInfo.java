/*
 * Holds a client version's url and a version number stored as a double; both are set only in the
 * constructor, with no setters.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
// 客户端版本信息
public class VersionInfo {

    @SerializedName("url")
    private String url;

    @SerializedName("version")
    private double version;

    public VersionInfo(String url, double version) {
        this.url = url;
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public double getVersion() {
        return version;
    }

}
