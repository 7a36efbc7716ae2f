// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * All server state, in memory only, seeded from data.json: application config, users, networks,
 * groups and module data, plus the sessions, messages and files created while running. Each
 * synchronized method locks the store; results handed out are copies.
 */
final class DataStore {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Internal group key listing users who left or were removed; never sent to the app. */
    private static final String FORMER_MEMBERS = "formerMembers";

    static final class Session {
        final String token;
        final int tbId;
        final String udId;
        final long created;
        final Map<String, String> pushRegistration = new LinkedHashMap<>();

        Session(String token, int tbId, String udId) {
            this.token = token;
            this.tbId = tbId;
            this.udId = udId;
            this.created = System.currentTimeMillis();
        }
    }

    static final class StoredMessage {
        final long id;
        final int senderId;
        final int receiverId;
        final int receiverType;
        final long timestamp;
        final Map<String, Object> meta;
        /** Frames as relayed (serial set to this id), kept for offline delivery and retrieve. */
        final List<Frame> frames = new ArrayList<>();
        final Map<Integer, Integer> state = new LinkedHashMap<>();
        volatile boolean recalled;
        volatile boolean complete;

        StoredMessage(long id, int senderId, int receiverId, int receiverType, long timestamp, Map<String, Object> meta) {
            this.id = id;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.receiverType = receiverType;
            this.timestamp = timestamp;
            this.meta = meta;
        }

        boolean isGroup() {
            return receiverType == 1;
        }
    }

    static final class StoredFile {
        final String id;
        final String name;
        final String contentType;
        final byte[] bytes;

        StoredFile(String id, String name, String contentType, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Map<String, Object> application;
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> networks = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> groups = new LinkedHashMap<>();
    private final Map<String, Object> modules;

    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Integer> authTokens = new LinkedHashMap<>();
    private final Map<Long, StoredMessage> messages = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<Map<String, Object>> passwordChangeRequests = new ArrayList<>();
    private long nextMessageId;

    private DataStore(Map<String, Object> root) {
        application = Json.copyMap(nonNull(Json.asMap(root.get("application"))));
        for (Object o : listOf(root.get("users"))) {
            Map<String, Object> u = Json.asMap(Json.copy(o));
            users.put(Json.asInt(u.get("tbId"), 0), u);
        }
        for (Object o : listOf(root.get("networks"))) {
            Map<String, Object> n = Json.asMap(Json.copy(o));
            networks.put(Json.asInt(n.get("networkId"), 0), n);
        }
        for (Object o : listOf(root.get("groups"))) {
            Map<String, Object> g = Json.asMap(Json.copy(o));
            groups.put(Json.asInt(g.get("groupId"), 0), g);
        }
        modules = new LinkedHashMap<>();
        for (String key : new String[] {"organization", "workflows", "notices", "payment", "publicPages"}) {
            if (root.containsKey(key)) {
                modules.put(key, Json.copy(root.get(key)));
            }
        }
        nextMessageId = Json.asLong(root.get("firstMessageId"), 1000);
    }

    static DataStore load(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        Map<String, Object> root = Json.asMap(Json.parse(text));
        if (root == null) {
            throw new IOException("data file is not a JSON object: " + file);
        }
        return new DataStore(root);
    }

    private static Map<String, Object> nonNull(Map<String, Object> m) {
        return m == null ? new LinkedHashMap<>() : m;
    }

    private static List<Object> listOf(Object o) {
        List<Object> l = Json.asList(o);
        return l == null ? new ArrayList<>() : l;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- application and modules ----

    synchronized String appKey() {
        return Json.str(application.get("appKey"), "");
    }

    synchronized Object appValue(String key) {
        return Json.copy(application.get(key));
    }

    /** The application object as api/application returns it; secrets and login-only keys left out. */
    synchronized Map<String, Object> applicationConfig(boolean withPushMapping) {
        Map<String, Object> m = Json.copyMap(application);
        for (String k : new String[] {"appKey", "comID", "tnc", "latestVersion"}) {
            m.remove(k);
        }
        if (!withPushMapping) {
            m.remove("pushMapping");
        }
        return m;
    }

    /** A value of the application's configuration ("Y"/"N" flags as the app reads them), or null. */
    synchronized String configValue(String key) {
        Map<String, Object> configuration = Json.asMap(application.get("configuration"));
        return configuration == null ? null : Json.str(configuration.get(key), null);
    }

    synchronized void setConfigValue(String key, String value) {
        Json.asMap(application.get("configuration")).put(key, value);
    }

    synchronized void setPassword(int tbId, String password) {
        users.get(tbId).put("password", password);
    }

    synchronized Object module(String key) {
        return Json.copy(modules.get(key));
    }

    // ---- users ----

    synchronized Integer userIdByName(String username) {
        for (Map<String, Object> u : users.values()) {
            if (username != null && username.equals(u.get("username"))) {
                return Json.asInt(u.get("tbId"), 0);
            }
        }
        return null;
    }

    /** Returns the user id when name and password match, else null. */
    synchronized Integer checkPassword(String username, String password) {
        Integer id = userIdByName(username);
        if (id == null || password == null) {
            return null;
        }
        return password.equals(Json.str(users.get(id).get("password"), null)) ? id : null;
    }

    synchronized void addPasswordChangeRequest(int tbId, String email) {
        passwordChangeRequests.add(Json.obj("tbId", tbId, "email", email, "time", System.currentTimeMillis()));
    }

    synchronized List<Map<String, Object>> passwordChangeRequests() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : passwordChangeRequests) {
            out.add(Json.copyMap(r));
        }
        return out;
    }

    /** The user as the app reads data.user (login, api/user/me): everything but the password. */
    /** Records that the user accepted the terms of the given version; later logins report it. */
    synchronized void acceptTnc(int tbId, String version) {
        Object tnc = application.get("tnc");
        Object url = tnc instanceof Map ? ((Map<?, ?>) tnc).get("url") : null;
        users.get(tbId).put("acceptedTnc", Json.obj("default", Json.obj("url", url, "version", version)));
    }

    synchronized Map<String, Object> profile(int tbId) {
        Map<String, Object> u = users.get(tbId);
        if (u == null) {
            return null;
        }
        Map<String, Object> m = Json.copyMap(u);
        m.remove("password");
        return m;
    }

    /** A contact as api/user lists it, with properties and custom fields limited when asked. */
    private Map<String, Object> contact(Map<String, Object> u, Set<String> fields, Set<String> customFields) {
        Map<String, Object> m = Json.obj(
                "tbId", u.get("tbId"),
                "username", u.get("username"),
                "displayName", u.get("displayName"),
                "profilePic", Json.str(u.get("profilePic"), ""),
                "properties", limit(Json.asMap(u.get("properties")), fields),
                "customFields", limit(Json.asMap(u.get("customFields")), customFields));
        return m;
    }

    private static Map<String, Object> limit(Map<String, Object> values, Set<String> keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (values == null) {
            return out;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (keys == null || keys.contains(e.getKey())) {
                out.put(e.getKey(), Json.copy(e.getValue()));
            }
        }
        return out;
    }

    /** Users the caller can see: itself and members of its networks and groups. */
    private Set<Integer> visibleUsers(int tbId) {
        Set<Integer> ids = new TreeSet<>();
        ids.add(tbId);
        for (Map<String, Object> n : networks.values()) {
            Map<Integer, Integer> members = members(n);
            if (members.containsKey(tbId)) {
                ids.addAll(members.keySet());
            }
        }
        for (Map<String, Object> g : groups.values()) {
            Map<Integer, Integer> members = members(g);
            if (members.containsKey(tbId)) {
                ids.addAll(members.keySet());
            }
        }
        return ids;
    }

    synchronized List<Object> contacts(int caller, Set<Integer> only, Set<String> fields, Set<String> customFields) {
        List<Object> out = new ArrayList<>();
        for (Integer id : visibleUsers(caller)) {
            Map<String, Object> u = users.get(id);
            if (u != null && (only == null || only.contains(id))) {
                out.add(contact(u, fields, customFields));
            }
        }
        return out;
    }

    /**
     * Applies api/user/setting: without a duration the group's push is disabled from now on; "0"
     * enables it again; a positive duration in ms disables it until now + duration. Returns the
     * stored time, or null once enabled again.
     */
    @SuppressWarnings("unchecked")
    synchronized Object setGroupPush(int tbId, int groupId, String duration) {
        Map<String, Object> u = users.get(tbId);
        Map<String, Object> configure = Json.child(u, "configure");
        Map<String, Object> disabled = Json.child(configure, "PUSH_DISABLE_GROUP");
        long now = System.currentTimeMillis();
        if (duration == null) {
            disabled.put(Integer.toString(groupId), Long.toString(now));
        } else {
            long d = Json.asLong(duration, 0);
            if (d <= 0) {
                disabled.remove(Integer.toString(groupId));
            } else {
                disabled.put(Integer.toString(groupId), Long.toString(now + d));
            }
        }
        return disabled.get(Integer.toString(groupId));
    }

    synchronized void setUserValue(int tbId, String key, Object value) {
        users.get(tbId).put(key, value);
    }

    synchronized void setUserConfigure(int tbId, String key, String value) {
        Json.child(users.get(tbId), "configure").put(key, value);
    }

    // ---- sessions ----

    synchronized Session newSession(int tbId, String udId) {
        Session s = new Session(randomHex(20), tbId, udId);
        sessions.put(s.token, s);
        return s;
    }

    synchronized String newAuthToken(int tbId) {
        String t = randomHex(24);
        authTokens.put(t, tbId);
        return t;
    }

    synchronized Integer authTokenUser(String authToken) {
        return authToken == null ? null : authTokens.get(authToken);
    }

    synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    synchronized void endSession(String token) {
        sessions.remove(token);
    }

    /** Ends every session of the user on that device (all devices when udId is empty). */
    synchronized int endSessions(int tbId, String udId) {
        int n = 0;
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.tbId == tbId && (udId == null || udId.isEmpty() || udId.equals(s.udId))) {
                sessions.remove(s.token);
                n++;
            }
        }
        return n;
    }

    synchronized void invalidateAllSessions(int tbId) {
        sessions.values().removeIf(s -> s.tbId == tbId);
    }

    synchronized void registerPush(String token, Map<String, String> values) {
        Session s = sessions.get(token);
        if (s != null) {
            s.pushRegistration.putAll(values);
        }
    }

    // ---- networks and groups ----

    static Map<Integer, Integer> members(Map<String, Object> entity) {
        Map<Integer, Integer> m = new LinkedHashMap<>();
        for (Object o : listOf(entity.get("user"))) {
            Map<String, Object> e = Json.asMap(o);
            if (e != null) {
                m.put(Json.asInt(e.get("tbId"), 0), Json.asInt(e.get("permissionLevel"), 0));
            }
        }
        return m;
    }

    private static void setMembers(Map<String, Object> entity, Map<Integer, Integer> members) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : members.entrySet()) {
            list.add(Json.obj("tbId", e.getKey(), "permissionLevel", e.getValue()));
        }
        entity.put("user", list);
    }

    private static Map<String, Object> entityView(Map<String, Object> e, Set<String> fields, Set<String> customFields) {
        Map<String, Object> m = Json.copyMap(e);
        m.remove(FORMER_MEMBERS);
        m.put("properties", limit(Json.asMap(e.get("properties")), fields));
        m.put("customFields", limit(Json.asMap(e.get("customFields")), customFields));
        return m;
    }

    synchronized List<Object> networksOf(int caller, Set<Integer> only, Set<String> fields, Set<String> customFields) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : networks.entrySet()) {
            if (members(e.getValue()).containsKey(caller) && (only == null || only.contains(e.getKey()))) {
                out.add(entityView(e.getValue(), fields, customFields));
            }
        }
        return out;
    }

    /** Groups of the caller; groups it left or was removed from are listed as deleted. */
    synchronized List<Object> groupsOf(int caller, Set<Integer> only, Set<String> fields, Set<String> customFields) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : groups.entrySet()) {
            Map<String, Object> g = e.getValue();
            boolean member = members(g).containsKey(caller);
            boolean former = listOf(g.get(FORMER_MEMBERS)).stream().anyMatch(x -> Json.asInt(x, -1) == caller);
            if ((member || former) && (only == null || only.contains(e.getKey()))) {
                Map<String, Object> view = entityView(g, fields, customFields);
                if (!member) {
                    view.put("deleted", true);
                }
                out.add(view);
            }
        }
        return out;
    }

    synchronized Map<String, Object> group(int groupId) {
        Map<String, Object> g = groups.get(groupId);
        return g == null ? null : entityView(g, null, null);
    }

    synchronized boolean groupExists(int groupId) {
        return groups.containsKey(groupId);
    }

    synchronized boolean groupDeleted(int groupId) {
        Map<String, Object> g = groups.get(groupId);
        return g == null || Json.asBool(g.get("deleted"), false);
    }

    synchronized Map<Integer, Integer> groupMembers(int groupId) {
        Map<String, Object> g = groups.get(groupId);
        return g == null ? new LinkedHashMap<>() : members(g);
    }

    synchronized String groupProperty(int groupId, String key) {
        Map<String, Object> g = groups.get(groupId);
        Map<String, Object> p = g == null ? null : Json.asMap(g.get("properties"));
        return p == null ? null : Json.str(p.get(key), null);
    }

    /** Admins: the creator, ids listed in groupAdminIDs, and roles holding MANAGE_UPDATE. */
    synchronized boolean isGroupAdmin(int groupId, int tbId) {
        Map<String, Object> g = groups.get(groupId);
        if (g == null) {
            return false;
        }
        Map<Integer, Integer> members = members(g);
        if (!members.containsKey(tbId)) {
            return false;
        }
        if (Integer.toString(tbId).equals(groupProperty(groupId, "groupCreatorID"))) {
            return true;
        }
        String admins = groupProperty(groupId, "groupAdminIDs");
        if (admins != null) {
            Object parsed;
            try {
                parsed = Json.parse(admins);
            } catch (IllegalArgumentException e) {
                parsed = null;
            }
            for (Object o : listOf(parsed)) {
                if (Json.asInt(o, -1) == tbId) {
                    return true;
                }
            }
        }
        Map<String, Object> perms = Json.asMap(application.get("groupPermissions"));
        List<Object> roles = perms == null ? null : Json.asList(perms.get("MANAGE_UPDATE"));
        if (roles != null) {
            for (Object r : roles) {
                if (Json.asInt(r, -1) == members.get(tbId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sets a group's name, logo, properties and custom fields; null leaves a part unchanged. */
    synchronized void updateGroup(int groupId, String name, String logo, Map<String, Object> properties,
                                  Map<String, Object> customFields) {
        Map<String, Object> g = groups.get(groupId);
        if (name != null) {
            g.put("name", name);
        }
        if (logo != null) {
            g.put("logo", logo);
        }
        if (properties != null) {
            Map<String, Object> p = Json.child(g, "properties");
            for (Map.Entry<String, Object> e : properties.entrySet()) {
                Object v = e.getValue();
                String s = v instanceof List || v instanceof Map ? Json.write(v) : Json.str(v, "");
                if (s.isEmpty()) {
                    p.remove(e.getKey());
                } else {
                    p.put(e.getKey(), s);
                }
            }
        }
        if (customFields != null) {
            Map<String, Object> c = Json.child(g, "customFields");
            for (Map.Entry<String, Object> e : customFields.entrySet()) {
                String s = Json.str(e.getValue(), "");
                if (s.isEmpty()) {
                    c.remove(e.getKey());
                } else {
                    c.put(e.getKey(), s);
                }
            }
        }
    }

    /** Adds, re-roles or (role 0) removes members; returns the ids removed. */
    synchronized Set<Integer> setGroupMembers(int groupId, Map<Integer, Integer> roles) {
        Map<String, Object> g = groups.get(groupId);
        Map<Integer, Integer> members = members(g);
        Set<Integer> removed = new LinkedHashSet<>();
        for (Map.Entry<Integer, Integer> e : roles.entrySet()) {
            if (e.getValue() == 0) {
                if (members.remove(e.getKey()) != null) {
                    removed.add(e.getKey());
                }
            } else if (users.containsKey(e.getKey())) {
                members.put(e.getKey(), e.getValue());
            }
        }
        setMembers(g, members);
        List<Object> former = Json.childList(g, FORMER_MEMBERS);
        for (Integer id : removed) {
            if (!former.contains((long) id)) {
                former.add((long) id);
            }
        }
        former.removeIf(x -> members.containsKey(Json.asInt(x, -1)));
        return removed;
    }

    synchronized void deleteGroup(int groupId) {
        groups.get(groupId).put("deleted", true);
    }

    // ---- messages ----

    synchronized StoredMessage newMessage(int senderId, int receiverId, int receiverType, Map<String, Object> meta) {
        StoredMessage m = new StoredMessage(nextMessageId++, senderId, receiverId, receiverType,
                System.currentTimeMillis(), meta);
        messages.put(m.id, m);
        return m;
    }

    synchronized StoredMessage message(long id) {
        return messages.get(id);
    }

    synchronized Collection<StoredMessage> allMessages() {
        return new ArrayList<>(messages.values());
    }

    synchronized void addFrame(StoredMessage m, Frame f) {
        m.frames.add(f.copy());
    }

    synchronized List<Frame> frames(StoredMessage m) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : m.frames) {
            out.add(f.copy());
        }
        return out;
    }

    synchronized void setComplete(StoredMessage m) {
        m.complete = true;
    }

    /** Records a member's state (2 received, 3 read, 4 recalled, 5 deleted); returns the old one. */
    synchronized int setState(StoredMessage m, int tbId, int state) {
        Integer old = m.state.put(tbId, state);
        return old == null ? 1 : old;
    }

    synchronized Map<Integer, Integer> states(StoredMessage m) {
        return new LinkedHashMap<>(m.state);
    }

    /** Forgets a message, as an aborted voice stream leaves nothing. */
    synchronized void dropMessage(StoredMessage m) {
        messages.remove(m.id);
    }

    synchronized void setRecalled(StoredMessage m) {
        m.recalled = true;
    }

    /** Users taking part: the group's current members (and the sender), or the two peers. */
    synchronized Set<Integer> participants(StoredMessage m) {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(m.senderId);
        if (m.isGroup()) {
            Map<String, Object> g = groups.get(m.receiverId);
            if (g != null) {
                ids.addAll(members(g).keySet());
            }
        } else {
            ids.add(m.receiverId);
        }
        return ids;
    }

    synchronized boolean canSee(StoredMessage m, int tbId) {
        return participants(m).contains(tbId);
    }

    /** The chat id under which a participant files the message. */
    static int chatIdFor(StoredMessage m, int viewer) {
        if (m.isGroup()) {
            return m.receiverId;
        }
        return viewer == m.senderId ? m.receiverId : m.senderId;
    }

    /** The message as api/message/ids and the containers list it. */
    synchronized Map<String, Object> messageJson(StoredMessage m) {
        Map<String, Object> state = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : m.state.entrySet()) {
            state.put(Integer.toString(e.getKey()), e.getValue());
        }
        return Json.obj(
                "id", Long.toString(m.id),
                "senderId", m.senderId,
                "receiverId", m.receiverId,
                "receiverType", m.receiverType,
                "timestamp", m.timestamp,
                "state", state,
                "meta", Json.copy(m.meta));
    }

    /** Why a user may not send to a chat, or null when it may. */
    synchronized String sendRefusal(int senderId, int receiverId, boolean group) {
        if (!users.containsKey(senderId)) {
            return "unknown sender";
        }
        if (group) {
            Map<String, Object> g = groups.get(receiverId);
            if (g == null) {
                return "unknown group";
            }
            if (Json.asBool(g.get("deleted"), false)) {
                return "group deleted";
            }
            if (!members(g).containsKey(senderId)) {
                return "not a member of the group";
            }
            return null;
        }
        if (!users.containsKey(receiverId)) {
            return "unknown receiver";
        }
        if (receiverId == senderId) {
            return "cannot send to oneself";
        }
        return null;
    }

    // ---- files ----

    synchronized StoredFile addFile(String name, String contentType, byte[] bytes) {
        StoredFile f = new StoredFile(randomHex(12), name, contentType, bytes);
        files.put(f.id, f);
        return f;
    }

    synchronized StoredFile file(String id) {
        return files.get(id);
    }
}
