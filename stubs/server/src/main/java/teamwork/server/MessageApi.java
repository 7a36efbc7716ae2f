// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import teamwork.server.HttpApi.ApiException;

/**
 * Message calls: api/message/sendMsg, api/message/sendFile (multipart; files kept and served
 * under files/), api/message/ids, api/message/retrieve, api/message/msgState and
 * api/message/recall. Messages sent here reach the chat members over the socket like any other.
 */
final class MessageApi {
    /** The app shows its generic send-failure text for 200 (MessageTextResolver). */
    static final int CODE_SEND_REFUSED = 200;
    /** MessageActionMenu shows the server's own text for 218 on a refused recall. */
    static final int CODE_RECALL_REFUSED = 218;

    private final DataStore store;
    private final HttpApi http;
    private final MessageHub hub;

    MessageApi(DataStore store, HttpApi http, MessageHub hub) {
        this.store = store;
        this.http = http;
        this.hub = hub;
    }

    void register() {
        http.route("api/message/sendMsg", this::sendMsg);
        http.route("api/message/sendFile", this::sendFile);
        http.route("api/message/ids", this::ids);
        http.route("api/message/retrieve", this::retrieve);
        http.route("api/message/msgState", this::msgState);
        http.route("api/message/recall", this::recall);
        http.routePrefix("files/", r -> {
            DataStore.StoredFile f = store.file(r.path.substring("files/".length()));
            if (f == null) {
                throw new ApiException(HttpApi.CODE_NOT_FOUND, "No such file");
            }
            return new HttpApi.Raw(f.contentType, f.bytes);
        });
    }

    private int[] target(HttpRequest r, DataStore.Session s) throws ApiException {
        int receiverId = HttpApi.requiredInt(r, "receiverId");
        int receiverType = HttpApi.requiredInt(r, "receiverType");
        String refusal = store.sendRefusal(s.tbId, receiverId, receiverType == 1);
        if (refusal != null) {
            throw new ApiException(CODE_SEND_REFUSED, "Cannot send: " + refusal);
        }
        return new int[] {receiverId, receiverType == 1 ? 1 : 0};
    }

    /** Fields receiverId, receiverType, dataType and meta (the message JSON); answers data.messageId. */
    private Object sendMsg(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        int[] t = target(r, s);
        Map<String, Object> meta = Json.parseObject(HttpApi.required(r, "meta"));
        if (meta == null) {
            throw new ApiException(HttpApi.CODE_BAD_REQUEST, "meta is not a JSON object");
        }
        DataStore.StoredMessage m = store.newMessage(s.tbId, t[0], t[1], meta);
        publish(m, 50, s.token);
        return Json.obj("messageId", Long.toString(m.id));
    }

    /**
     * Files come as file_N/previewFile_N (or file/previewFile for a contact card) with
     * previewName_N and previewDescription_N; meta may carry a reply. Answers data.messageId and
     * data.meta {"type":3,"file":[...],"pushContent":...}, which the app takes as the message.
     */
    private Object sendFile(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        int[] t = target(r, s);
        Set<Integer> indexes = new TreeSet<>();
        for (String name : r.files.keySet()) {
            if (name.equals("file")) {
                indexes.add(0);
            } else if (name.startsWith("file_")) {
                int i = Json.asInt(name.substring(5), -1);
                if (i >= 0) {
                    indexes.add(i);
                }
            }
        }
        if (indexes.isEmpty()) {
            throw new ApiException(HttpApi.CODE_BAD_REQUEST, "No file part");
        }
        List<Object> fileList = new ArrayList<>();
        for (int i : indexes) {
            HttpRequest.Part part = r.files.containsKey("file_" + i) ? r.files.get("file_" + i) : r.files.get("file");
            HttpRequest.Part preview = r.files.containsKey("previewFile_" + i)
                    ? r.files.get("previewFile_" + i) : (i == 0 ? r.files.get("previewFile") : null);
            DataStore.StoredFile stored = store.addFile(part.fileName, part.contentType, part.bytes);
            Map<String, Object> info = Json.obj(
                    "name", part.fileName,
                    "contentType", part.contentType,
                    "fileUrl", http.baseUrl() + "files/" + stored.id,
                    "fileSize", part.bytes.length);
            if (preview != null) {
                DataStore.StoredFile p = store.addFile(preview.fileName, preview.contentType, preview.bytes);
                info.put("previewUrl", http.baseUrl() + "files/" + p.id);
                Map<String, Object> size = imageSize(preview.bytes);
                if (size != null) {
                    info.put("previewDimension", size);
                }
            }
            putIfPresent(info, "previewName", r.param("previewName_" + i));
            putIfPresent(info, "previewDescription", r.param("previewDescription_" + i));
            fileList.add(info);
        }
        Map<String, Object> meta = Json.parseObject(r.param("meta"));
        if (meta == null) {
            meta = new LinkedHashMap<>();
        }
        meta.put("type", 3);
        meta.put("file", fileList);
        putIfPresent(meta, "pushContent", r.param("pushContent"));
        DataStore.StoredMessage m = store.newMessage(s.tbId, t[0], t[1], meta);
        publish(m, 51, s.token);
        return Json.obj("messageId", Long.toString(m.id), "meta", Json.copy(meta));
    }

    private void publish(DataStore.StoredMessage m, int status, String senderToken) {
        Frame f = MessageHub.chatFrame(m, status);
        store.addFrame(m, f);
        store.setComplete(m);
        hub.relay(m, f, null, senderToken);
    }

    private static void putIfPresent(Map<String, Object> m, String key, String value) {
        if (value != null && !value.isEmpty()) {
            m.put(key, value);
        }
    }

    private static Map<String, Object> imageSize(byte[] bytes) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
            return img == null ? null : Json.obj("width", img.getWidth(), "height", img.getHeight());
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private DataStore.StoredMessage visible(DataStore.Session s, String id) throws ApiException {
        DataStore.StoredMessage m = store.message(Json.asLong(id, -1));
        if (m == null || !store.canSee(m, s.tbId)) {
            throw new ApiException(HttpApi.CODE_NOT_FOUND, "No such message: " + id);
        }
        return m;
    }

    /** messageId: comma list; answers data:[{id,senderId,receiverId,receiverType,timestamp,state,meta}]. */
    private Object ids(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        List<Object> out = new ArrayList<>();
        Set<String> ids = AccountApi.csv(r.param("messageId"));
        if (ids != null) {
            for (String id : ids) {
                DataStore.StoredMessage m = store.message(Json.asLong(id, -1));
                if (m != null && m.complete && !m.recalled && store.canSee(m, s.tbId)) {
                    out.add(store.messageJson(m));
                }
            }
        }
        return out;
    }

    /** Sends the message's frames (voice parts included) to the caller's connection again. */
    private Object retrieve(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        DataStore.StoredMessage m = visible(s, HttpApi.required(r, "messageId"));
        if (m.recalled) {
            throw new ApiException(HttpApi.CODE_NOT_FOUND, "Message was recalled");
        }
        hub.redeliver(m, s.tbId, s.token);
        return Json.obj();
    }

    /** Answers data {"<tbId>": state} as members reported it (2 received, 3 read, ...). */
    private Object msgState(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        DataStore.StoredMessage m = visible(s, HttpApi.required(r, "messageId"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : store.states(m).entrySet()) {
            out.put(Integer.toString(e.getKey()), e.getValue());
        }
        return out;
    }

    /** messageId: comma list. Only the sender may recall; members learn it by state change n=4. */
    private Object recall(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, true);
        Set<String> ids = AccountApi.csv(HttpApi.required(r, "messageId"));
        List<DataStore.StoredMessage> toRecall = new ArrayList<>();
        for (String id : ids) {
            DataStore.StoredMessage m = visible(s, id);
            if (m.senderId != s.tbId) {
                throw new ApiException(CODE_RECALL_REFUSED, "Only the sender can recall message " + id);
            }
            if (!m.recalled) {
                toRecall.add(m);
            }
        }
        for (DataStore.StoredMessage m : toRecall) {
            store.setRecalled(m);
            hub.announceRecall(m);
        }
        return Json.obj();
    }
}
