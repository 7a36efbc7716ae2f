// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import teamwork.server.HttpApi.ApiException;

/**
 * Module calls answered from data.json: organization/api/school/info,
 * workflow/api/app/workflow/list (filter access/respond/watch, limit, beforeId) and
 * form/api/app/form/notice/list and .../state. These screens send appKey and appToken.
 */
final class ModuleApi {
    /** Status a notice takes for a user once the app reports it (notice/state). */
    static final int NOTICE_DONE = 40;

    private final DataStore store;
    private final HttpApi http;
    /** Per user and notice id: the status after notice/state. */
    private final Map<Integer, Map<String, Integer>> noticeStatus = new HashMap<>();

    ModuleApi(DataStore store, HttpApi http) {
        this.store = store;
        this.http = http;
    }

    void register() {
        http.route("organization/api/school/info", r -> {
            http.authenticate(r, false);
            Object org = store.module("organization");
            if (org == null) {
                throw new ApiException(HttpApi.CODE_NOT_FOUND, "No organization information");
            }
            return org;
        });
        http.route("workflow/api/app/workflow/list", this::workflows);
        http.route("form/api/app/form/notice/list", this::notices);
        http.route("form/api/app/form/notice/state", this::noticeState);
    }

    /** Networks the user belongs to, for audience lists that name networks. */
    private Set<Integer> networkIds(int tbId) {
        Set<Integer> ids = new HashSet<>();
        for (Object o : store.networksOf(tbId, null, null, null)) {
            ids.add(Json.asInt(Json.asMap(o).get("networkId"), -1));
        }
        return ids;
    }

    /** True when {user:[...],network:[...]} names the user or one of its networks. */
    private static boolean audienceHas(Object audience, int tbId, Set<Integer> networks) {
        Map<String, Object> a = Json.asMap(audience);
        if (a == null) {
            return false;
        }
        List<Object> users = Json.asList(a.get("user"));
        if (users != null) {
            for (Object u : users) {
                if (Json.asInt(u, -1) == tbId) {
                    return true;
                }
            }
        }
        List<Object> nets = Json.asList(a.get("network"));
        if (nets != null) {
            for (Object n : nets) {
                if (networks.contains(Json.asInt(n, -1))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object workflows(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        String filter = r.param("filter");
        String key;
        if ("access".equals(filter)) {
            key = "access";
        } else if ("respond".equals(filter)) {
            key = "respondent";
        } else if ("watch".equals(filter)) {
            key = "watch";
        } else {
            throw new ApiException(HttpApi.CODE_BAD_REQUEST, "Unknown filter: " + filter);
        }
        int limit = Json.asInt(r.param("limit"), 20);
        long beforeId = Json.asLong(r.param("beforeId"), Long.MAX_VALUE);
        Set<Integer> nets = networkIds(s.tbId);
        List<Map<String, Object>> matches = new ArrayList<>();
        List<Object> all = Json.asList(store.module("workflows"));
        if (all != null) {
            for (Object o : all) {
                Map<String, Object> w = Json.asMap(o);
                if (w != null && Json.asLong(w.get("id"), 0) < beforeId && audienceHas(w.get(key), s.tbId, nets)) {
                    matches.add(w);
                }
            }
        }
        matches.sort((a, b) -> Long.compare(Json.asLong(b.get("id"), 0), Json.asLong(a.get("id"), 0)));
        return new ArrayList<Object>(matches.subList(0, Math.min(Math.max(limit, 0), matches.size())));
    }

    /** A notice as this user sees it: its own status once reported, else the stored one. */
    private synchronized Map<String, Object> noticeView(Map<String, Object> n, int tbId) {
        Map<String, Object> v = Json.copyMap(n);
        v.remove("audience");
        Integer st = noticeStatus.getOrDefault(tbId, Map.of()).get(Json.str(n.get("id"), ""));
        if (st != null) {
            v.put("status", st);
        }
        return v;
    }

    private List<Map<String, Object>> noticesFor(int tbId) {
        Set<Integer> nets = networkIds(tbId);
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> all = Json.asList(store.module("notices"));
        if (all != null) {
            for (Object o : all) {
                Map<String, Object> n = Json.asMap(o);
                if (n != null && (n.get("audience") == null || audienceHas(n.get("audience"), tbId, nets))) {
                    out.add(noticeView(n, tbId));
                }
            }
        }
        return out;
    }

    /** size, beforeId (id of the last notice shown) and status as the text "[10, 20, 30]". */
    private Object notices(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        int size = Json.asInt(r.param("size"), 20);
        String beforeId = r.nonEmpty("beforeId");
        Set<Integer> statuses = null;
        String statusText = r.nonEmpty("status");
        if (statusText != null) {
            statuses = new HashSet<>();
            for (String p : statusText.replace("[", "").replace("]", "").split(",")) {
                if (!p.isBlank()) {
                    statuses.add(Json.asInt(p.trim(), -1));
                }
            }
        }
        List<Object> page = new ArrayList<>();
        boolean started = beforeId == null;
        for (Map<String, Object> n : noticesFor(s.tbId)) {
            if (!started) {
                started = beforeId.equals(Json.str(n.get("id"), ""));
                continue;
            }
            if (statuses != null && !statuses.contains(Json.asInt(n.get("status"), -1))) {
                continue;
            }
            if (page.size() >= size) {
                break;
            }
            page.add(n);
        }
        return page;
    }

    private Object noticeState(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        String id = HttpApi.required(r, "id");
        for (Map<String, Object> n : noticesFor(s.tbId)) {
            if (id.equals(Json.str(n.get("id"), ""))) {
                synchronized (this) {
                    noticeStatus.computeIfAbsent(s.tbId, k -> new HashMap<>()).put(id, NOTICE_DONE);
                }
                n.put("status", NOTICE_DONE);
                return n;
            }
        }
        throw new ApiException(HttpApi.CODE_NOT_FOUND, "No such notice: " + id);
    }
}
