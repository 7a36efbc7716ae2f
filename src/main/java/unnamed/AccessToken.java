package unnamed;

import java.util.Date;

public class AccessToken {

    @bsm(a = "ACCESS_TOKEN_EXPIRE_PERIOD")
    private static final long ACCESS_TOKEN_EXPIRE_PERIOD = 1000 * 60 * 60 * 24;

    @bsm(a = "tbId")
    private int tbId;

    @bsm(a = "token")
    private String token;

    @bsm(a = "lastRefreshDate")
    private long lastRefreshTime;

    @bsm(a = "isValid")
    private boolean valid;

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
