/*
 * Process-wide holder for one ConnectionConfigurer and one SslConfigurer in static fields. Both
 * start null, each setter call replaces the previous value, and no synchronization is applied.
 */
package unnamed;

public class NetworkConfigHolder {

    private static ConnectionConfigurer connectionConfigurer;

    private static SslConfigurer sslConfigurer;

    public static ConnectionConfigurer getConnectionConfigurer() {
        return connectionConfigurer;
    }

    public static void setConnectionConfigurer(ConnectionConfigurer connectionConfigurer) {
        NetworkConfigHolder.connectionConfigurer = connectionConfigurer;
    }

    public static SslConfigurer getSslConfigurer() {
        return sslConfigurer;
    }

    public static void setSslConfigurer(SslConfigurer sslConfigurer) {
        NetworkConfigHolder.sslConfigurer = sslConfigurer;
    }
}
