/*
 * Collects handshake values through chained setters, then build passes them all to the col
 * constructor. Each setter stores one value and returns the same builder. A field that is never
 * set keeps its Java default: null for strings, 0 for ints and false for booleans. build can be
 * called more than once, and each call creates a new col from the current values.
 */
package unnamed;

public class HandshakeInfoBuilder {
    private String deviceId;
    private String token;
    private String platform;
    private int clientType;
    private String appVersion;
    private String channel;
    private String appKey;
    private boolean secure;
    private int connectionType;
    private String language;
    private boolean compressed;

    /**
     * No setter is required before build, and the builder does no checking, so an unset token or
     * device id reaches col as null.
     */
    public HandshakeInfoBuilder() {
    }

    public HandshakeInfoBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public HandshakeInfoBuilder setClientType(int clientType) {
        this.clientType = clientType;
        return this;
    }

    public HandshakeInfoBuilder setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public HandshakeInfoBuilder setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public HandshakeInfoBuilder setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return  this;
    }

    public HandshakeInfoBuilder setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public HandshakeInfoBuilder setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public HandshakeInfoBuilder setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    public HandshakeInfoBuilder setConnectionType(int connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public HandshakeInfoBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public HandshakeInfoBuilder setCompressed(boolean compressed) {
        this.compressed = compressed;
        return this;
    }
    /**
     * Arguments go in the order col's constructor expects; reordering the fields here
     * would mislabel values of the same type.
     */
    public col build() {
        return new col(token, clientType, platform, deviceId, appVersion, channel, appKey, secure, connectionType, language, compressed);
    }
}
