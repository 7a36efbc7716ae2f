// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes socket traffic between the users' connections. Opcodes follow the app:
 * from the app 50 text, 51 file, 53 voice start (sort key 1) and parts, 56 voice end, 10 voice
 * abort, 57/58 state changes, 41/46/48 receipts; to the app 5 send ack (a voice stream's after its
 * end frame; an aborted one gets none), 47 send refused, 48 state change ack, 50-56 messages, 57 state changes, 40 provisioning, 45 containers.
 * Users without a connection get their frames queued until they next connect. The hub never
 * holds its own lock while writing to a connection.
 */
final class MessageHub {
    private final DataStore store;
    private final Map<Integer, List<ClientConnection>> online = new HashMap<>();
    private final Map<Integer, List<Frame>> queued = new HashMap<>();
    /** Open voice streams: sender, chat, kind and the app's sequence number give the message id. */
    private final Map<String, Long> streams = new HashMap<>();
    private final Map<Integer, List<Frame>> delivered = new HashMap<>();
    private final Map<Integer, List<Frame>> receivedFrom = new HashMap<>();
    private final AtomicInteger serverSequence = new AtomicInteger(1);
    /** Test setting: handshake error code (1-7) for a user, see ConnectionStateDispatcher. */
    private final Map<Integer, Integer> refusals = new HashMap<>();

    MessageHub(DataStore store) {
        this.store = store;
    }

    // ---- connections ----

    synchronized void register(ClientConnection c) {
        online.computeIfAbsent(c.tbId, k -> new ArrayList<>()).add(c);
    }

    synchronized void unregister(ClientConnection c) {
        List<ClientConnection> l = online.get(c.tbId);
        if (l != null) {
            l.remove(c);
            if (l.isEmpty()) {
                online.remove(c.tbId);
            }
        }
    }

    synchronized void setHandshakeRefusal(int tbId, int code) {
        if (code == 0) {
            refusals.remove(tbId);
        } else {
            refusals.put(tbId, code);
        }
    }

    synchronized int handshakeRefusal(int tbId) {
        return refusals.getOrDefault(tbId, 0);
    }

    synchronized List<Frame> takeQueued(ClientConnection c) {
        List<Frame> l = queued.remove(c.tbId);
        return l == null ? new ArrayList<>() : l;
    }

    synchronized boolean isOnline(int tbId) {
        return online.containsKey(tbId);
    }

    synchronized List<ClientConnection> connections(int tbId) {
        List<ClientConnection> l = online.get(tbId);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    synchronized void closeAll() {
        List<ClientConnection> all = new ArrayList<>();
        for (List<ClientConnection> l : online.values()) {
            all.addAll(l);
        }
        for (ClientConnection c : all) {
            new Thread(c::close).start();
        }
    }

    /** Once a connection is ready: a connection asking for all containers (sync mode 2) gets one. */
    void onReady(ClientConnection c) {
        if (c.syncMode == 2) {
            Frame container = containerFor(c.tbId);
            if (container != null) {
                c.send(container);
            }
        }
    }

    // ---- test log ----

    synchronized void recordDelivered(int tbId, Frame f) {
        delivered.computeIfAbsent(tbId, k -> new ArrayList<>()).add(f.copy());
    }

    synchronized List<Frame> deliveredTo(int tbId) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : delivered.getOrDefault(tbId, List.of())) {
            out.add(f.copy());
        }
        return out;
    }

    synchronized List<Frame> receivedFrom(int tbId) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : receivedFrom.getOrDefault(tbId, List.of())) {
            out.add(f.copy());
        }
        return out;
    }

    synchronized List<Frame> queuedFor(int tbId) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : queued.getOrDefault(tbId, List.of())) {
            out.add(f.copy());
        }
        return out;
    }

    // ---- delivery ----

    /**
     * Sends to every connection of the user except one; with no connection at all the frame is
     * queued when a queued form is given.
     */
    private void deliver(int tbId, Frame live, Frame whenOffline, ClientConnection except, String exceptToken) {
        List<ClientConnection> targets = new ArrayList<>();
        synchronized (this) {
            List<ClientConnection> l = online.get(tbId);
            if (l == null || l.isEmpty()) {
                if (whenOffline != null) {
                    queued.computeIfAbsent(tbId, k -> new ArrayList<>()).add(whenOffline.copy());
                }
                return;
            }
            for (ClientConnection c : l) {
                if (c != except && (exceptToken == null || !exceptToken.equals(c.token))) {
                    targets.add(c);
                }
            }
        }
        for (ClientConnection c : targets) {
            c.send(live);
        }
    }

    /** The form a chat frame takes when delivered later: 54 and 55 make the app keep its time. */
    private static Frame offlineForm(Frame f) {
        Frame q = f.copy();
        if (f.status == 50 || f.status == 51) {
            q.status = 54;
        } else if (f.status == 53 && f.sortKey == 1) {
            q.status = 55;
        }
        return q;
    }

    /** Relays a message frame: to the sender's other connections live, to everyone else live or queued. */
    void relay(DataStore.StoredMessage m, Frame f, ClientConnection exceptConnection, String exceptToken) {
        for (int tbId : store.participants(m)) {
            if (tbId == m.senderId) {
                deliver(tbId, f, null, exceptConnection, exceptToken);
            } else {
                deliver(tbId, f, offlineForm(f), null, null);
            }
        }
    }

    // ---- frames from the app ----

    void onFrame(ClientConnection c, Frame f) {
        synchronized (this) {
            receivedFrom.computeIfAbsent(c.tbId, k -> new ArrayList<>()).add(f.copy());
        }
        switch (f.status) {
            case 50:
            case 51:
                newMessage(c, f, false);
                break;
            case 53:
                if (f.sortKey == 1 && !hasStream(c.tbId, f)) {
                    newMessage(c, f, true);
                } else {
                    streamPart(c, f);
                }
                break;
            case 56:
            case 10:
                streamPart(c, f);
                break;
            case 57:
            case 58:
                stateChange(c, f);
                break;
            default:
                // 41 provisioning receipt, 46 container ack, 48 state change ack: nothing to do.
                break;
        }
    }

    private synchronized boolean hasStream(int sender, Frame f) {
        return streams.containsKey(streamKey(sender, f));
    }

    private static String streamKey(int sender, Frame f) {
        return sender + "/" + f.sessionId + "/" + f.kind + "/" + f.pageCount;
    }

    private void newMessage(ClientConnection c, Frame f, boolean stream) {
        boolean group = f.isGroup();
        String refusal = f.id != c.tbId ? "sender id does not match the connection"
                : store.sendRefusal(c.tbId, f.sessionId, group);
        if (refusal != null) {
            Frame restricted = f.reply(47);
            restricted.extra = new byte[] {1};
            c.send(restricted);
            return;
        }
        DataStore.StoredMessage m = store.newMessage(c.tbId, f.sessionId, group ? 1 : 0, Json.parseObject(f.text()));
        if (!stream) {
            ack(c, f, m.id);
        }

        Frame out = f.copy();
        out.serial = m.id;
        out.createdAt = m.timestamp;
        store.addFrame(m, out);
        if (stream) {
            synchronized (this) {
                streams.put(streamKey(c.tbId, f), m.id);
            }
        } else {
            store.setComplete(m);
        }
        relay(m, out, c, null);
    }

    private void streamPart(ClientConnection c, Frame f) {
        Long id;
        synchronized (this) {
            id = streams.get(streamKey(c.tbId, f));
            if (id != null && (f.status == 56 || f.status == 10)) {
                streams.remove(streamKey(c.tbId, f));
            }
        }
        if (id == null) {
            return;
        }
        DataStore.StoredMessage m = store.message(id);
        Frame out = f.copy();
        out.serial = id;
        out.createdAt = m.timestamp;
        if (f.status == 10) {
            store.dropMessage(m);
        } else {
            store.addFrame(m, out);
            if (f.status == 56) {
                store.setComplete(m);
                ack(c, f, id);
            }
        }
        relay(m, out, c, null);
    }

    /** Send ack 5 with the server's message id: the app takes it as "sending finished". */
    private static void ack(ClientConnection c, Frame f, long messageId) {
        Frame ack = f.reply(5);
        ack.serial = messageId;
        c.send(ack);
    }

    /**
     * A state change {"ids":[{id,senderId,o,n}]} from the app: acked with 48, recorded, sent
     * unchanged to the reporter's other connections, and for received (2) and read (3) also to
     * the other members, filed under the reporter (direct chat) or the group.
     */
    private void stateChange(ClientConnection c, Frame f) {
        Frame ack = f.copy();
        ack.status = 48;
        c.send(ack);

        Map<String, Object> body = Json.parseObject(f.text());
        List<Object> ids = body == null ? null : Json.asList(body.get("ids"));
        if (ids == null) {
            return;
        }
        List<Object> receipts = new ArrayList<>();
        for (Object o : ids) {
            Map<String, Object> e = Json.asMap(o);
            if (e == null) {
                continue;
            }
            DataStore.StoredMessage m = store.message(Json.asLong(e.get("id"), -1));
            if (m == null || !store.canSee(m, c.tbId)) {
                continue;
            }
            int n = Json.asInt(e.get("n"), 0);
            store.setState(m, c.tbId, n);
            if (n == 2 || n == 3) {
                receipts.add(e);
            }
        }
        deliver(c.tbId, f, null, c, null);
        if (receipts.isEmpty()) {
            return;
        }
        Map<String, Object> relayed = Json.obj("ids", receipts);
        Collection<Integer> others;
        Frame out = f.copy();
        out.extra = Frame.utf8(Json.write(relayed));
        if (f.isGroup()) {
            others = store.groupMembers(f.sessionId).keySet();
        } else {
            others = List.of(f.sessionId);
            out.sessionId = c.tbId;
        }
        for (int tbId : others) {
            if (tbId != c.tbId) {
                deliver(tbId, out, f.status == 57 ? out : null, null, null);
            }
        }
    }

    // ---- frames the server starts ----

    /**
     * Tells every participant that a message was recalled: state change 57 with n=4, sent as that
     * participant's own change (the app applies recalls only from its own id).
     */
    void announceRecall(DataStore.StoredMessage m) {
        for (int tbId : store.participants(m)) {
            int old = store.setState(m, tbId, 4);
            Frame f = new Frame();
            f.status = 57;
            f.id = tbId;
            f.sessionId = DataStore.chatIdFor(m, tbId);
            f.kind = m.isGroup() ? 1 : 0;
            f.flags = m.receiverType;
            f.pageCount = serverSequence.getAndIncrement();
            f.sortKey = 1;
            f.createdAt = System.currentTimeMillis();
            Map<String, Object> ref = Json.obj("id", Long.toString(m.id), "senderId", m.senderId, "o", old, "n", 4);
            f.extra = Frame.utf8(Json.write(Json.obj("ids", List.of(ref))));
            deliver(tbId, f, f, null, null);
        }
    }

    /** Sends a message's stored frames again to one user (api/message/retrieve). */
    void redeliver(DataStore.StoredMessage m, int tbId, String preferToken) {
        List<Frame> frames = store.frames(m);
        boolean hasTokenConnection = false;
        for (ClientConnection c : connections(tbId)) {
            hasTokenConnection |= preferToken != null && preferToken.equals(c.token);
        }
        for (Frame f : frames) {
            Frame again = offlineForm(f);
            if (hasTokenConnection) {
                for (ClientConnection c : connections(tbId)) {
                    if (preferToken.equals(c.token)) {
                        c.send(again);
                    }
                }
            } else {
                deliver(tbId, again, again, null, null);
            }
        }
    }

    /** Realtime provisioning (status 40) with a raw JSON body, to each user, queued if offline. */
    void provision(Collection<Integer> users, Map<Integer, Map<String, Object>> bodyPerUser) {
        for (int tbId : users) {
            Map<String, Object> body = bodyPerUser.get(tbId);
            if (body == null) {
                continue;
            }
            Frame f = new Frame();
            f.status = 40;
            f.id = 0;
            f.sessionId = tbId;
            f.sortKey = 1;
            f.pageCount = serverSequence.getAndIncrement();
            f.serial = f.pageCount;
            f.createdAt = System.currentTimeMillis();
            f.extra = Frame.utf8(Json.write(body));
            deliver(tbId, f, f, null, null);
        }
    }

    /** A container (status 45) listing the user's stored messages, newest 200 per chat. */
    private Frame containerFor(int tbId) {
        Map<String, Object> userChats = new LinkedHashMap<>();
        Map<String, Object> groupChats = new LinkedHashMap<>();
        for (DataStore.StoredMessage m : store.allMessages()) {
            if (m.recalled || !m.complete || !store.canSee(m, tbId)) {
                continue;
            }
            Map<String, Object> target = m.isGroup() ? groupChats : userChats;
            List<Object> list = Json.childList(target, Integer.toString(DataStore.chatIdFor(m, tbId)));
            list.add(store.messageJson(m));
            if (list.size() > 200) {
                list.remove(0);
            }
        }
        if (userChats.isEmpty() && groupChats.isEmpty()) {
            return null;
        }
        Frame f = new Frame();
        f.status = 45;
        f.sessionId = tbId;
        f.sortKey = 1;
        f.pageCount = serverSequence.getAndIncrement();
        f.serial = f.pageCount;
        f.createdAt = System.currentTimeMillis();
        f.extra = Frame.utf8(Json.write(Json.obj("user", userChats, "group", groupChats)));
        return f;
    }

    /** Chat frame for a message created over HTTP (sendMsg 50, sendFile 51). */
    static Frame chatFrame(DataStore.StoredMessage m, int status) {
        Frame f = new Frame();
        f.status = status;
        f.id = m.senderId;
        f.sessionId = m.receiverId;
        f.kind = m.isGroup() ? 1 : 0;
        f.flags = m.receiverType;
        f.serial = m.id;
        f.sortKey = 1;
        f.createdAt = m.timestamp;
        f.extra = Frame.lengthPrefixed(Json.write(m.meta == null ? Json.obj() : m.meta));
        return f;
    }
}
