// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Local replacement for the app's backend: the HTTPS API and the message socket, both on
 * 127.0.0.1, with state in memory seeded from a data file.
 *
 * <p>Command line: {@code java teamwork.server.StubServer [--data=FILE] [--https-port=N]
 * [--tcp-port=N] [--ssl]}, or the system properties teamwork.stub.data, teamwork.stub.httpsPort,
 * teamwork.stub.tcpPort and teamwork.stub.ssl. Defaults: stubs/server/data.json (or data.json),
 * 8443, 8444, plain TCP. Port 0 picks a free port.
 *
 * <p>In tests: {@code StubServer s = StubServer.start(dataFile, 0, 0);} then point the app at
 * {@link #baseUrl()}, trust {@link #trustStorePath()} (or call {@link #installTrustStore()}),
 * read {@link #framesDeliveredTo(int)}, and {@link #stop()}.
 */
public final class StubServer implements AutoCloseable {
    public static final int DEFAULT_HTTPS_PORT = 8443;
    public static final int DEFAULT_TCP_PORT = 8444;

    private final DataStore store;
    private final Tls tls;
    private final HttpApi http;
    private final TcpServer tcp;
    private final MessageHub hub;
    private final PaymentApi payments;
    private final boolean sslEnabled;

    private StubServer(Path dataFile, int httpsPort, int tcpPort, boolean sslEnabled)
            throws IOException, GeneralSecurityException {
        this.sslEnabled = sslEnabled;
        this.store = DataStore.load(dataFile);
        this.tls = Tls.create();
        this.hub = new MessageHub(store);
        TcpServer tcpServer = null;
        HttpApi httpApi = null;
        try {
            tcpServer = new TcpServer(hub, store, sslEnabled ? tls.serverContext() : null, tcpPort);
            httpApi = new HttpApi(store, tls.serverContext(), httpsPort);
        } catch (IOException e) {
            if (tcpServer != null) {
                tcpServer.stop();
            }
            tls.close();
            throw e;
        }
        this.tcp = tcpServer;
        this.http = httpApi;
        new AccountApi(store, http, this, hub).register();
        new GroupApi(store, http, hub).register();
        new MessageApi(store, http, hub).register();
        new ModuleApi(store, http).register();
        this.payments = new PaymentApi(store, http);
        this.payments.register();
        http.start();
    }

    /** Starts with a plain message socket (the login answers sslEnabled=false). */
    public static StubServer start(Path dataFile, int httpsPort, int tcpPort) throws IOException {
        return start(dataFile, httpsPort, tcpPort, false);
    }

    /** Starts the server; with sslEnabled the message socket speaks TLS and the login says so. */
    public static StubServer start(Path dataFile, int httpsPort, int tcpPort, boolean sslEnabled) throws IOException {
        try {
            return new StubServer(dataFile, httpsPort, tcpPort, sslEnabled);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS", e);
        }
    }

    /** stubs/server/data.json under the working directory, else data.json. */
    public static Path defaultDataFile() {
        Path p = Paths.get("stubs", "server", "data.json");
        return Files.exists(p) ? p : Paths.get("data.json");
    }

    public void stop() {
        tcp.stop();
        http.stop();
        tls.close();
    }

    @Override
    public void close() {
        stop();
    }

    /** "https://127.0.0.1:PORT/": the app's api_domain; endpoint paths are appended to it. */
    public String baseUrl() {
        return http.baseUrl();
    }

    public int httpsPort() {
        return http.port();
    }

    public int tcpPort() {
        return tcp.port();
    }

    public boolean sslEnabled() {
        return sslEnabled;
    }

    /** PKCS12 store holding only this run's certificate (deleted by stop()). */
    public Path trustStorePath() {
        return tls.trustStorePath();
    }

    public String trustStorePassword() {
        return tls.password();
    }

    public String trustStoreType() {
        return "PKCS12";
    }

    /** An SSLContext trusting this server, for clients built by a test. */
    public SSLContext clientSslContext() {
        return tls.clientContext();
    }

    public X509TrustManager trustManager() {
        return tls.trustManager();
    }

    /**
     * Sets javax.net.ssl.trustStore, trustStorePassword and trustStoreType for this JVM. Call
     * before the app's HTTP client or default SSLContext is first created.
     */
    public void installTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword());
        System.setProperty("javax.net.ssl.trustStoreType", trustStoreType());
    }

    /** The tbId of a user in the data file, or -1. */
    public int userId(String username) {
        Integer id = store.userIdByName(username);
        return id == null ? -1 : id;
    }

    /** Frames written to the user's connections so far (acks, messages, state changes...). */
    public List<Frame> framesDeliveredTo(int tbId) {
        return hub.deliveredTo(tbId);
    }

    /** Frames the user's connections sent to the server (heartbeats excluded). */
    public List<Frame> framesReceivedFrom(int tbId) {
        return hub.receivedFrom(tbId);
    }

    /** Frames waiting for the user's next connection. */
    public List<Frame> framesQueuedFor(int tbId) {
        return hub.queuedFor(tbId);
    }

    public boolean isOnline(int tbId) {
        return hub.isOnline(tbId);
    }

    /** Waits until a frame delivered to the user matches, or returns null after the timeout. */
    public Frame awaitFrameDeliveredTo(int tbId, Predicate<Frame> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Frame f : hub.deliveredTo(tbId)) {
                if (match.test(f)) {
                    return f;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Stored message as api/message/ids lists it, or null. */
    public Map<String, Object> message(long messageId) {
        DataStore.StoredMessage m = store.message(messageId);
        return m == null ? null : store.messageJson(m);
    }

    /** Test hook (no HTTP endpoint): marks the payment request with this token paid. */
    /** Test hook: sets a value of the application's configuration, e.g. enableSSOReverifyCredential "Y". */
    public void setConfiguration(String key, String value) {
        store.setConfigValue(key, value);
    }

    /** Test hook: the user's password changes at the organization (e.g. its sign-on service). */
    public void setPassword(String username, String password) {
        store.setPassword(store.userIdByName(username), password);
    }

    public boolean markPaymentPaid(String transactionToken) {
        return payments.markPaid(transactionToken);
    }

    public List<Map<String, Object>> paymentTransactions() {
        return payments.transactions();
    }

    /** Password-change mails asked for through teamwork/public-api/password/change. */
    public List<Map<String, Object>> passwordChangeRequests() {
        return store.passwordChangeRequests();
    }

    /** The group's members now, tbId to role (permission level). */
    public Map<Integer, Integer> groupMembers(int groupId) {
        return store.groupMembers(groupId);
    }

    /** The user as api/user/me answers it (configure, requireUpdatePwd...), or null. */
    public Map<String, Object> user(String username) {
        return store.profile(userId(username));
    }

    /** Test hook: whether the user's later logins say the password must be updated (requireUpdatePwd). */
    public void requirePasswordUpdate(String username, boolean required) {
        store.setUserValue(userId(username), "requireUpdatePwd", required);
    }

    /**
     * Test hook: from now on the user's handshakes are answered with this error code instead of
     * the hello (1 token invalid, 2/3/4/6/7 session ended, 5 wipe device, as the app's
     * ConnectionStateDispatcher reads them); 0 clears it. Combine with {@link #disconnect(int)}.
     */
    public void refuseHandshakes(int tbId, int code) {
        hub.setHandshakeRefusal(tbId, code);
    }

    /** Test hook: closes the user's socket connections; the app then reconnects. */
    public void disconnect(int tbId) {
        for (ClientConnection c : hub.connections(tbId)) {
            c.close();
        }
    }

    /** Ends all sessions of the user, so its next call gets the invalid-token error. */
    public void invalidateSessions(int tbId) {
        store.invalidateAllSessions(tbId);
    }

    public static void main(String[] args) throws Exception {
        String data = System.getProperty("teamwork.stub.data");
        int httpsPort = Integer.getInteger("teamwork.stub.httpsPort", DEFAULT_HTTPS_PORT);
        int tcpPort = Integer.getInteger("teamwork.stub.tcpPort", DEFAULT_TCP_PORT);
        boolean ssl = Boolean.getBoolean("teamwork.stub.ssl");
        for (String a : args) {
            if (a.startsWith("--data=")) {
                data = a.substring(7);
            } else if (a.startsWith("--https-port=")) {
                httpsPort = Integer.parseInt(a.substring(13));
            } else if (a.startsWith("--tcp-port=")) {
                tcpPort = Integer.parseInt(a.substring(11));
            } else if (a.equals("--ssl")) {
                ssl = true;
            } else {
                System.err.println("usage: StubServer [--data=FILE] [--https-port=N] [--tcp-port=N] [--ssl]");
                System.exit(2);
            }
        }
        StubServer s = start(data == null ? defaultDataFile() : Paths.get(data), httpsPort, tcpPort, ssl);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Base URL: " + s.baseUrl());
        System.out.println("Message socket: 127.0.0.1:" + s.tcpPort() + (ssl ? " (TLS)" : " (plain TCP)"));
        System.out.println("Trust store: " + s.trustStorePath());
        System.out.println("Trust store password: " + s.trustStorePassword());
        System.out.println("Trust store type: " + s.trustStoreType());
        System.out.println("JVM options: -Djavax.net.ssl.trustStore=" + s.trustStorePath()
                + " -Djavax.net.ssl.trustStorePassword=" + s.trustStorePassword()
                + " -Djavax.net.ssl.trustStoreType=" + s.trustStoreType());
        Thread.currentThread().join();
    }
}
