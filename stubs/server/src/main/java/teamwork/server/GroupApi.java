// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import teamwork.server.HttpApi.ApiException;

/**
 * api/group/update, api/group/leave and api/group/delete. Changes reach the members' apps as
 * realtime provisioning (status 40) in the shape GroupManager applies:
 * {"group":{"<id>":{"name":{value,timestamp,opt},"user":{"<tbId>":{value:level}},...}}}.
 */
final class GroupApi {
    private static final int OPT_ADD = 1;

    private final DataStore store;
    private final HttpApi http;
    private final MessageHub hub;

    GroupApi(DataStore store, HttpApi http, MessageHub hub) {
        this.store = store;
        this.http = http;
        this.hub = hub;
    }

    void register() {
        http.route("api/group/update", this::update);
        http.route("api/group/leave", this::leave);
        http.route("api/group/delete", this::delete);
    }

    private int memberGroup(HttpRequest r, DataStore.Session s) throws ApiException {
        int gid = HttpApi.requiredInt(r, "groupId");
        if (!store.groupExists(gid) || store.groupDeleted(gid)) {
            throw new ApiException(HttpApi.CODE_NOT_FOUND, "No such group");
        }
        if (!store.groupMembers(gid).containsKey(s.tbId)) {
            throw new ApiException(HttpApi.CODE_NOT_ALLOWED, "Not a member of the group");
        }
        return gid;
    }

    private static Map<String, Object> timed(String value) {
        return Json.obj("value", value, "timestamp", System.currentTimeMillis(), "opt", OPT_ADD);
    }

    /**
     * Fields: groupName, customFieldsJson and propertiesJson (JSON objects), tbIdsWithRole
     * ([{tbId,role}], role 0 removes) and an optional multipart file "logo". Group admins only.
     */
    private Object update(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        int gid = memberGroup(r, s);
        if (!store.isGroupAdmin(gid, s.tbId)) {
            throw new ApiException(HttpApi.CODE_NOT_ALLOWED, "Only group admins may update the group");
        }
        Map<String, Object> customFields = objectParam(r, "customFieldsJson");
        Map<String, Object> properties = objectParam(r, "propertiesJson");
        Map<Integer, Integer> roles = new LinkedHashMap<>();
        String rolesText = r.nonEmpty("tbIdsWithRole");
        if (rolesText != null) {
            List<Object> list;
            try {
                list = Json.asList(Json.parse(rolesText));
            } catch (IllegalArgumentException e) {
                list = null;
            }
            if (list == null) {
                throw new ApiException(HttpApi.CODE_BAD_REQUEST, "tbIdsWithRole is not a JSON array");
            }
            for (Object o : list) {
                Map<String, Object> e = Json.asMap(o);
                if (e != null) {
                    roles.put(Json.asInt(e.get("tbId"), -1), Json.asInt(e.get("role"), 0));
                }
            }
        }
        String logo = null;
        HttpRequest.Part logoPart = r.files.get("logo");
        if (logoPart != null) {
            DataStore.StoredFile f = store.addFile(logoPart.fileName, logoPart.contentType, logoPart.bytes);
            logo = http.baseUrl() + "files/" + f.id;
        }
        String name = r.param("groupName");

        Set<Integer> before = store.groupMembers(gid).keySet();
        store.updateGroup(gid, name, logo, properties, customFields);
        Set<Integer> removed = roles.isEmpty() ? Set.of() : store.setGroupMembers(gid, roles);
        Map<Integer, Integer> after = store.groupMembers(gid);

        Map<String, Object> change = new LinkedHashMap<>();
        if (name != null) {
            change.put("name", timed(name));
        }
        if (logo != null) {
            change.put("logo", timed(logo));
        }
        if (properties != null) {
            change.put("properties", timedValues(properties));
        }
        if (customFields != null) {
            change.put("customFields", timedValues(customFields));
        }
        Map<String, Object> users = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : roles.entrySet()) {
            if (after.containsKey(e.getKey())) {
                users.put(Integer.toString(e.getKey()), timed(Integer.toString(after.get(e.getKey()))));
            }
        }
        if (!users.isEmpty()) {
            change.put("user", users);
        }
        Map<Integer, Map<String, Object>> bodies = new LinkedHashMap<>();
        for (int tbId : after.keySet()) {
            // A member new to the group gets just the id; the app then fetches the group.
            Map<String, Object> entry = before.contains(tbId) ? change : Json.obj();
            if (!entry.isEmpty() || !before.contains(tbId)) {
                bodies.put(tbId, groupBody(gid, entry));
            }
        }
        for (int tbId : removed) {
            bodies.put(tbId, groupBody(gid, Json.obj("deleted", timed("true"))));
        }
        Set<Integer> targets = new LinkedHashSet<>(after.keySet());
        targets.addAll(removed);
        hub.provision(targets, bodies);
        return store.group(gid);
    }

    private Object leave(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        int gid = memberGroup(r, s);
        // as the app offers it: to group admins, or to members when allowLeaveGroup is "Y"
        if (!store.isGroupAdmin(gid, s.tbId) && !"Y".equals(store.groupProperty(gid, "allowLeaveGroup"))) {
            throw new ApiException(HttpApi.CODE_NOT_ALLOWED, "Leaving this group is not allowed");
        }
        store.setGroupMembers(gid, Map.of(s.tbId, 0));
        hub.provision(List.of(s.tbId), Map.of(s.tbId, groupBody(gid, Json.obj("deleted", timed("true")))));
        return Json.obj();
    }

    private Object delete(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        int gid = memberGroup(r, s);
        if (!store.isGroupAdmin(gid, s.tbId)) {
            throw new ApiException(HttpApi.CODE_NOT_ALLOWED, "Only group admins may delete the group");
        }
        Set<Integer> members = store.groupMembers(gid).keySet();
        store.deleteGroup(gid);
        Map<Integer, Map<String, Object>> bodies = new LinkedHashMap<>();
        for (int tbId : members) {
            bodies.put(tbId, groupBody(gid, Json.obj("deleted", timed("true"))));
        }
        hub.provision(members, bodies);
        return Json.obj();
    }

    private static Map<String, Object> groupBody(int gid, Map<String, Object> entry) {
        return Json.obj("group", Json.obj(Integer.toString(gid), entry));
    }

    private static Map<String, Object> timedValues(Map<String, Object> values) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), timed(v instanceof List || v instanceof Map ? Json.write(v) : Json.str(v, "")));
        }
        return out;
    }

    private static Map<String, Object> objectParam(HttpRequest r, String name) throws ApiException {
        String text = r.nonEmpty(name);
        if (text == null) {
            return null;
        }
        Map<String, Object> m = Json.parseObject(text);
        if (m == null) {
            throw new ApiException(HttpApi.CODE_BAD_REQUEST, name + " is not a JSON object");
        }
        return m;
    }
}
