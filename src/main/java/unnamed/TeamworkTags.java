/*
 * Log tag constants: ApiHelper logs its request lines under apiHelperTag but its results under a
 * private tag of its own. The other tags cover the service, login, connection, socket, handshake,
 * heartbeat, message and session logging.
 */
package unnamed;

/**
 * Log tag names used with DebugLog by the networking classes.
 */
public class TeamworkTags {
	public static final String serviceTag = "TeamworkService";
    public static final String apiHelperTag = "TeamworkApiHelper";
    public static final String loginClientTag = "TeamworkLoginClient";

    /**
     * From here on the tags use their own log names, several with a TB prefix, rather than a
     * Teamwork prefix.
     */
    public static final String connectionTag = "TBConnection";
    public static final String tcpConnectionTag = "TBTCPConnection";
    public static final String sslSocketTag = "TBSSLSocket";
    public static final String handshakeTag = "Handshake";
    public static final String heartbeatTag = "Heartbeat";
    public static final String sslHandshakeStrategyTag = "TBTCPSSLHandShakeStrategy";
    public static final String messageDecoderTag = "TBMessageDecoder";
    public static final String baseMessageTag = "TBBaseMessage";
    public static final String dataMessageTag = "TBDataMessage";

    public static final String sessionDataTag = "SessionData";
}
