/*
 * Holds a token string with its owner id, the time of its last refresh in epoch milliseconds and a
 * validity flag, and judges expiry from them. updateToken swaps the token and stamps the refresh
 * time in one call, and setValid(false) makes isExpired report true whatever the time.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.Date;

public class AccessToken {

    @SerializedName("ACCESS_TOKEN_EXPIRE_PERIOD")
    private static final long ACCESS_TOKEN_EXPIRE_PERIOD = 1000 * 60 * 60 * 24;

    @SerializedName("tbId")
    private int tbId;

    @SerializedName("token")
    private String token;

    @SerializedName("lastRefreshDate")
    private long lastRefreshTime;

    @SerializedName("isValid")
    private boolean valid;

    /**
     * lastRefreshTime stays 0 here, so isExpired returns true until updateToken or
     * setLastRefreshTime records a time.
     */
    public AccessToken(int tbId, String token) {
        this.tbId = tbId;
        this.token = token;
        this.valid = true;
    }

    public int getTbId() {
        return tbId;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        if (valid) {
            return (new Date().getTime() - lastRefreshTime) > ACCESS_TOKEN_EXPIRE_PERIOD;
        }
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public void updateToken(String token, long refreshTime) {
        this.token = token;
        this.lastRefreshTime = refreshTime;
    }
}
