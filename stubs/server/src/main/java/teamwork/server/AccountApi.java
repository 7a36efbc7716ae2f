// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import teamwork.server.HttpApi.ApiException;

/**
 * Login, session and directory calls: api/login, api/connector, api/application, api/network,
 * api/group, api/user, api/user/me, api/user/logout, api/user/authenticate, api/user/setting,
 * api/android_push/registerToken and teamwork/public-api/password/change, plus public pages
 * (terms) under public/ and the Home tab's page home/app (data.json publicPages "home").
 */
final class AccountApi {
    private final DataStore store;
    private final HttpApi http;
    private final StubServer server;
    private final MessageHub hub;

    AccountApi(DataStore store, HttpApi http, StubServer server, MessageHub hub) {
        this.store = store;
        this.http = http;
        this.server = server;
        this.hub = hub;
    }

    void register() {
        http.route("api/login", this::login);
        http.route("api/connector", r -> {
            http.authenticate(r, true);
            return Json.obj("connectionList", connectionList());
        });
        http.route("api/application", r -> {
            http.authenticate(r, true);
            String extra = r.param("additionalFields");
            return store.applicationConfig(extra != null && csv(extra).contains("pushMapping"));
        });
        http.route("api/network", r -> {
            DataStore.Session s = http.authenticate(r, true);
            return store.networksOf(s.tbId, ids(r.param("networkId")), csv(r.param("fields")), csv(r.param("customFields")));
        });
        http.route("api/group", r -> {
            DataStore.Session s = http.authenticate(r, true);
            return store.groupsOf(s.tbId, ids(r.param("groupId")), csv(r.param("fields")), csv(r.param("customFields")));
        });
        http.route("api/user", r -> {
            DataStore.Session s = http.authenticate(r, true);
            return store.contacts(s.tbId, ids(r.param("tbId")), csv(r.param("fields")), csv(r.param("customFields")));
        });
        http.route("api/user/me", r -> {
            DataStore.Session s = http.authenticate(r, true);
            return Json.obj("user", store.profile(s.tbId));
        });
        http.route("api/user/logout", this::logout);
        http.route("api/user/authenticate", r -> {
            clientTypeOne(r);
            if (store.checkPassword(r.param("username"), r.param("password")) == null) {
                throw new ApiException(HttpApi.CODE_CREDENTIAL_INVALID, "Incorrect username or password");
            }
            return Json.obj();
        });
        http.route("api/user/setting", this::setting);
        http.route("api/tnc/accept", r -> {
            DataStore.Session s = http.authenticate(r, true);
            store.acceptTnc(s.tbId, r.param("version"));
            return Json.obj();
        });
        http.route("api/android_push/registerToken", r -> {
            DataStore.Session s = http.authenticate(r, true);
            Map<String, String> values = new LinkedHashMap<>(r.params);
            values.remove("appKey");
            values.remove("token");
            values.remove("clientType");
            store.registerPush(s.token, values);
            return Json.obj();
        });
        http.route("teamwork/public-api/password/change", this::passwordChange);
        http.routePrefix("public/", r -> publicPage(r.path.substring("public/".length())));
        // The Home tab's hybrid page (ApiUrls.HOME_HYBRID): links that call the app's web bridge.
        http.route("home/app", r -> publicPage("home"));
    }

    private Object publicPage(String name) throws ApiException {
        Map<String, Object> pages = Json.asMap(store.module("publicPages"));
        Object page = pages == null ? null : pages.get(name);
        if (page == null) {
            throw new ApiException(HttpApi.CODE_NOT_FOUND, "No such page: " + name);
        }
        String html = Json.str(page, "").replace("{base}", http.baseUrl());
        return new HttpApi.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void clientTypeOne(HttpRequest r) throws ApiException {
        if (!"1".equals(r.param("clientType"))) {
            throw new ApiException(HttpApi.CODE_BAD_CLIENT, "Unsupported clientType");
        }
    }

    List<Object> connectionList() {
        return List.of(Json.obj("ip", "127.0.0.1", "tcp", server.tcpPort(), "udp", 0));
    }

    /**
     * Password login (username, password) or token login (authToken). The app keeps its
     * username and password only when no authToken comes back, so one is issued when the call
     * asks for it with getAuthToken=true, unless the configuration has credentials re-verified.
     */
    private Object login(HttpRequest r) throws ApiException {
        clientTypeOne(r);
        Integer tbId;
        String given = r.nonEmpty("authToken");
        if (r.nonEmpty("username") != null) {
            tbId = store.checkPassword(r.param("username"), r.param("password"));
            if (tbId == null) {
                throw new ApiException(HttpApi.CODE_CREDENTIAL_INVALID, "Incorrect username or password");
            }
        } else if (given != null) {
            tbId = store.authTokenUser(given);
            if (tbId == null) {
                throw new ApiException(HttpApi.CODE_CREDENTIAL_INVALID, "Invalid login token");
            }
        } else {
            throw new ApiException(HttpApi.CODE_BAD_REQUEST, "Missing parameter: username or authToken");
        }
        DataStore.Session session = store.newSession(tbId, r.param("udId"));
        // Where the organization re-verifies credentials (enableSSOReverifyCredential "Y"), a
        // password sign-in gets no auth token: the app keeps username and password to re-check.
        boolean reverify = given == null && "Y".equalsIgnoreCase(store.configValue("enableSSOReverifyCredential"));
        String authToken = "true".equalsIgnoreCase(r.param("getAuthToken")) && !reverify
                ? store.newAuthToken(tbId) : (given == null ? "" : given);
        Object tnc = store.appValue("tnc");
        Map<String, Object> data = Json.obj(
                "user", store.profile(tbId),
                "appKey", store.appKey(),
                "token", session.token,
                "authToken", authToken,
                "host", "127.0.0.1",
                "sslEnabled", server.sslEnabled(),
                "connectionList", connectionList());
        if (tnc != null) {
            data.put("tnc", tnc);
            data.put("termsAndConditions", Json.obj("default", Json.copy(tnc)));
        }
        Object latest = store.appValue("latestVersion");
        if (latest != null) {
            data.put("latestVersion", latest);
        }
        return data;
    }

    /**
     * The app sends udId (device), tbId, token when it has one, and under "appKey" the value it
     * was given as udId, so appKey is not checked here.
     */
    private Object logout(HttpRequest r) throws ApiException {
        clientTypeOne(r);
        int tbId = HttpApi.requiredInt(r, "tbId");
        String token = r.nonEmpty("token");
        if (token != null) {
            DataStore.Session s = store.session(token);
            if (s == null || s.tbId != tbId) {
                throw new ApiException(HttpApi.CODE_TOKEN_INVALID, "Invalid token");
            }
            store.endSession(token);
        } else {
            store.endSessions(tbId, r.param("udId"));
        }
        return Json.obj();
    }

    /**
     * Push settings: disablePushGroupId with an optional disablePushGroupDuration, or the flags.
     * A group's change reaches the user's apps as provisioning (status 40) of the user's own entry,
     * as UserSyncManager applies it: {"user":{"<tbId>":{"configure":{"PUSH_DISABLE_GROUP":change}}}},
     * change {"value":{"<gid>":"<until>"},opt 1} when muted, {"value":gid,opt 2} when enabled again.
     */
    private Object setting(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        String group = r.nonEmpty("disablePushGroupId");
        if (group != null) {
            int gid = Json.asInt(group, -1);
            if (!store.groupMembers(gid).containsKey(s.tbId)) {
                throw new ApiException(HttpApi.CODE_NOT_ALLOWED, "Not a member of group " + group);
            }
            Object until = store.setGroupPush(s.tbId, gid, r.param("disablePushGroupDuration"));
            Map<String, Object> change = until == null ? Json.obj("value", gid, "timestamp", System.currentTimeMillis(), "opt", 2)
                    : Json.obj("value", Json.obj(Integer.toString(gid), until), "timestamp", System.currentTimeMillis(), "opt", 1);
            Map<String, Object> configure = Json.obj("configure", Json.obj("PUSH_DISABLE_GROUP", change));
            hub.provision(List.of(s.tbId), Map.of(s.tbId, Json.obj("user", Json.obj(Integer.toString(s.tbId), configure))));
        }
        for (String key : new String[] {"PUSH_DISABLE", "PUSH_SOUND", "PUSH_TEXT_PREVIEW"}) {
            if (r.param(key) != null) {
                store.setUserConfigure(s.tbId, key, r.param(key));
            }
        }
        return Json.obj("user", store.profile(s.tbId));
    }

    /** Public call (no token): asks for a password-change mail for the user; the app sends its login name as "email". */
    private Object passwordChange(HttpRequest r) throws ApiException {
        String email = HttpApi.required(r, "email");
        String comId = r.nonEmpty("comID");
        Object appComId = store.appValue("comID");
        if (comId != null && appComId != null && !comId.equals(appComId)) {
            throw new ApiException(HttpApi.CODE_NOT_FOUND, "Unknown organization");
        }
        Integer tbId = store.userIdByName(email);
        if (tbId == null) {
            throw new ApiException(HttpApi.CODE_NOT_FOUND, "No user with this name");
        }
        store.addPasswordChangeRequest(tbId, email);
        return Json.obj();
    }

    /** Comma list to a set; null when absent or empty. */
    static Set<String> csv(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        Set<String> out = new LinkedHashSet<>();
        for (String s : value.split(",")) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    static Set<Integer> ids(String value) {
        Set<String> parts = csv(value);
        if (parts == null) {
            return null;
        }
        Set<Integer> out = new LinkedHashSet<>();
        for (String p : parts) {
            int id = Json.asInt(p, Integer.MIN_VALUE);
            if (id != Integer.MIN_VALUE) {
                out.add(id);
            }
        }
        return out;
    }
}
