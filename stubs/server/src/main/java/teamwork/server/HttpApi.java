// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The HTTPS side on 127.0.0.1. Calls are form (or multipart) POSTs to paths relative to the base
 * URL. A success is HTTP 200 with {"data":...,"timestamp":...}; a failure is
 * {"error":{"message","msgCode","extMsg","value","extraInfo"},"timestamp":...}, also with HTTP 200
 * since the app reads the error object from any reply (404 for unknown paths).
 * "{base}" inside any string of an answer becomes the base URL.
 */
final class HttpApi {
    /** Invalid or missing token: TcpConnection reads msgCode 100 from api/connector as token-invalid. */
    static final int CODE_TOKEN_INVALID = 100;
    /** Wrong appKey or clientType. */
    static final int CODE_BAD_CLIENT = 101;
    /** Wrong credentials: SsoHandler reads 102 from api/user/authenticate as credential-invalid. */
    static final int CODE_CREDENTIAL_INVALID = 102;
    static final int CODE_NOT_FOUND = 103;
    static final int CODE_NOT_ALLOWED = 104;
    static final int CODE_BAD_REQUEST = 105;

    interface Handler {
        Object handle(HttpRequest request) throws ApiException;
    }

    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A non-JSON answer, such as a stored file. */
    static final class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final DataStore store;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixRoutes = new LinkedHashMap<>();
    private volatile String baseUrl;

    HttpApi(DataStore store, SSLContext tls, int port) throws IOException {
        this.store = store;
        this.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        });
        this.server.setExecutor(executor);
        this.server.createContext("/", this::serve);
    }

    void start() {
        server.start();
        baseUrl = "https://127.0.0.1:" + port() + "/";
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    int port() {
        return server.getAddress().getPort();
    }

    String baseUrl() {
        return baseUrl;
    }

    void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Handles every path below the prefix (for example "files/"). */
    void routePrefix(String prefix, Handler handler) {
        prefixRoutes.put(prefix, handler);
    }

    /**
     * Checks appKey and the token ("token", or "appToken" as the module screens send it) and,
     * when the call sends one, clientType=1. Returns the caller's session.
     */
    DataStore.Session authenticate(HttpRequest r, boolean clientTypeRequired) throws ApiException {
        String clientType = r.param("clientType");
        if ((clientTypeRequired || clientType != null) && !"1".equals(clientType)) {
            throw new ApiException(CODE_BAD_CLIENT, "Unsupported clientType");
        }
        if (!store.appKey().equals(r.param("appKey"))) {
            throw new ApiException(CODE_BAD_CLIENT, "Invalid appKey");
        }
        String token = r.nonEmpty("token") != null ? r.param("token") : r.param("appToken");
        DataStore.Session s = store.session(token);
        if (s == null) {
            throw new ApiException(CODE_TOKEN_INVALID, "Invalid token");
        }
        return s;
    }

    static String required(HttpRequest r, String name) throws ApiException {
        String v = r.nonEmpty(name);
        if (v == null) {
            throw new ApiException(CODE_BAD_REQUEST, "Missing parameter: " + name);
        }
        return v;
    }

    static int requiredInt(HttpRequest r, String name) throws ApiException {
        String v = required(r, name);
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(CODE_BAD_REQUEST, "Not a number: " + name);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            HttpRequest r = HttpRequest.read(ex);
            Handler h = routes.get(r.path);
            if (h == null) {
                for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                    if (r.path.startsWith(e.getKey())) {
                        h = e.getValue();
                        break;
                    }
                }
            }
            if (h == null) {
                send(ex, 404, error(CODE_NOT_FOUND, "No such endpoint: " + r.path));
                return;
            }
            Object result;
            try {
                result = h.handle(r);
            } catch (ApiException e) {
                send(ex, 200, error(e.code, e.getMessage()));
                return;
            }
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                ex.getResponseHeaders().set("Content-Type", raw.contentType);
                ex.sendResponseHeaders(200, raw.bytes.length == 0 ? -1 : raw.bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(raw.bytes);
                }
                return;
            }
            send(ex, 200, Json.obj("data", result, "timestamp", System.currentTimeMillis()));
        } catch (RuntimeException e) {
            send(ex, 500, error(CODE_BAD_REQUEST, "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> error(int code, String message) {
        return Json.obj("error", Json.obj("message", message, "msgCode", code, "extMsg", "", "value", "",
                "extraInfo", Json.obj()), "timestamp", System.currentTimeMillis());
    }

    private void send(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        String text = Json.write(body).replace("{base}", baseUrl);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
