/*
 * Holds the options the TCP connection reads: TLS, automatic reconnect, compression and an int
 * timeout value, each with a plain getter and setter.
 */
package unnamed;

public class ConnectionConfig extends BaseConfig{
    private boolean compressed;
    private boolean ssl;
    private boolean autoReconnect;
    private int timeout;

    /**
     * The parameter order differs from the field order. ssl comes first and timeout last, so
     * callers passing three booleans must follow this order.
     */
    public ConnectionConfig(boolean ssl, boolean autoReconnect, boolean compressed, int timeout){
        this.ssl = ssl;
        this.autoReconnect = autoReconnect;
        this.compressed = compressed;
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean getCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public boolean getSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean getAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }
}
