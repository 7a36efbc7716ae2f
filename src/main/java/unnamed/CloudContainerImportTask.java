/*
 * Imports a cloud container of messages into the local database on a background thread. run
 * decodes the container's extra bytes as UTF-8 JSON, whose "user" and "group" objects map chat ids
 * to message arrays, and parseMessages turns each array into an id-keyed map. For each chat it
 * keeps the newest batch by timestamp and fetches those ids again from the server, replacing the
 * matching entries with the fresh copies. It then writes every chat's messages, reports the known
 * ids per chat to the CloudStateListener and completes through the TaskListener. parseMessage also
 * serves the two fetch helpers, which mark their results as synced.
 */
package unnamed;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudContainerImportTask extends MessageTask {
    private ConnectionProfile session;
    private ExtendedMessage container;
    private ConversationDatabase database;
    private CloudStateListener callback;

    /**
     * Maps each chat to its messages keyed by server id. The parsing steps of run fill it, the
     * server fetch updates it, and it empties again as each chat is written.
     */
    private HashMap<ChatKey, HashMap<BigInteger, ChatMessage>> cloudMessages;

    public CloudContainerImportTask(CloudMessageHandler messageManager, ConnectionProfile session, ExtendedMessage container,
                                    ConversationDatabase database, CloudStateListener callback, TaskListener listener) {
        super(messageManager, listener);

        this.session = session;
        this.container = container;
        this.database = database;
        this.callback = callback;

        cloudMessages = new HashMap<>();
    }

    public ConnectionProfile getSession() {
        return session;
    }

    public ExtendedMessage getContainer() {
        return container;
    }

    @Override
    public void run() {
        // Runs at background priority; the work that follows includes a network request and
        // database writes.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        JSONObject containerJO = null;

        try {
            // A null extra, or bytes that do not form a JSON object, throws here and leaves
            // containerJO null.
            containerJO = new JSONObject(new String(container.getExtra(), "utf-8"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Returns without calling either the callback or the listener.
        if (containerJO == null) {
            DebugLog.logWarning("CloudMessageHandler", "Cloud container received with error: Cannot parse containerJO");
            return;
        }

        JSONObject userDataJO = containerJO.optJSONObject("user");
        if (userDataJO != null) {
            Iterator<String> iterator = userDataJO.keys();

            while (iterator.hasNext()) {
                // Keys must be decimal chat ids such as "42", since Integer.valueOf parses them
                // and nothing here catches a failure.
                int userId = Integer.valueOf(iterator.next());
                ChatKey key = new ChatKey(userId, false);

                // parseMessages returns null for a chat with no usable messages, so such a chat
                // gets no entry and is neither fetched nor written.
                HashMap<BigInteger, ChatMessage> cloudMessagesMap = parseMessages(session, key, userDataJO);
                if (cloudMessagesMap != null && cloudMessagesMap.size() > 0) {
                    cloudMessages.put(key, cloudMessagesMap);

                    DebugLog.logInfo("CloudMessageHandler", "Receive Cloud Container(User): " + key.getId() + "/" +
                            key.isGroup() + "/" + cloudMessagesMap.size());
                }
            }
        }

        JSONObject groupDataJO = containerJO.optJSONObject("group");
        if (groupDataJO != null) {
            Iterator<String> iterator = groupDataJO.keys();

            while (iterator.hasNext()) {
                int groupId = Integer.valueOf(iterator.next());
                ChatKey key = new ChatKey(groupId, true);

                HashMap<BigInteger, ChatMessage> cloudMessagesMap = parseMessages(session, key, groupDataJO);
                if (cloudMessagesMap != null && cloudMessagesMap.size() > 0) {
                    cloudMessages.put(key, cloudMessagesMap);

                    DebugLog.logInfo("CloudMessageHandler", "Receive Cloud Container(Group): " + key.getId() + "/" +
                            key.isGroup() + "/" + cloudMessagesMap.size());
                }
            }
        }

        ArrayList<ChatMessage> filteredMessages = new ArrayList<>();

        for (Map.Entry<ChatKey, HashMap<BigInteger, ChatMessage>> cloudMessagesEntry: cloudMessages.entrySet()) {
            HashMap<BigInteger, ChatMessage> cloudMessagesMap = cloudMessagesEntry.getValue();
            ArrayList<ChatMessage> sortedMessages = new ArrayList<>(cloudMessagesMap.values());

            Collections.sort(sortedMessages, new Comparator<ChatMessage>() {
                @Override
                public int compare(ChatMessage msg1, ChatMessage msg2) {
                    // Sorts by ascending timestamp, so the newest messages sit at the end of the
                    // list.
                    return msg1.getTimestamp().compareTo(msg2.getTimestamp());
                }
            });

            // Only the newest batchSize messages of each chat are fetched again. With a batch size
            // of 20 and 50 messages, batchStart is 30 and indices 30 to 49 are kept; with 5
            // messages all five are kept. The rest stay as parsed from the container.
            int batchSize = CloudMessageHandler.getBatchSize();
            int totalSize = sortedMessages.size();
            int batchStart = totalSize >= batchSize ? (totalSize - batchSize) : 0;

            for (int index = batchStart; index < totalSize ; index++) {
                ChatMessage message = sortedMessages.get(index);
                filteredMessages.add(message);
            }
        }

        // Sends one request for all chats together. Messages the server does not return keep their
        // container copy.
        ArrayList<ChatMessage> retrievedMessages = fetchMessagesByIds(session, filteredMessages);
        DebugLog.logInfo("CloudMessageHandler", "Retrieved Cloud Messages: " + retrievedMessages.size());
        if (retrievedMessages != null && retrievedMessages.size() > 0) {
            for (ChatMessage message: retrievedMessages) {
                // Rebuilds a chat key from the chat id and group flag, which parseMessage stores
                // in localId and pinned. A fresh copy then replaces the container copy with the
                // same id; if no map exists for that key, the copy is only logged and dropped.
                ChatKey chatKey = new ChatKey(message.getLocalId(), message.isPinned());
                HashMap<BigInteger, ChatMessage> cloudMessagesMap = cloudMessages.get(chatKey);

                if (cloudMessagesMap != null) {
                    cloudMessagesMap.put(message.getMessageId(), message);
                }
                else {
                    DebugLog.logInfo("CloudMessageHandler", "cloudMessagesMap not found: " +
                            chatKey.getId() + "/" + chatKey.isGroup());
                }
            }
        }

        long importStartTime = System.currentTimeMillis();

        HashMap<ChatKey, ArrayList<BigInteger>> knownIdsMap = new HashMap<>();

        // A single writable handle serves the writes of all chats.
        SQLiteDatabase sqlDatabase = database.writableDb();

        Iterator<Map.Entry<ChatKey, HashMap<BigInteger, ChatMessage>>> iterator = cloudMessages.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChatKey, HashMap<BigInteger, ChatMessage>> cloudMsgEntry = iterator.next();

            ChatKey key = cloudMsgEntry.getKey();
            HashMap<BigInteger, ChatMessage> cloudMessagesMap = cloudMsgEntry.getValue();

            database.writeMessages(sqlDatabase, key, new ArrayList<>(cloudMessagesMap.values()));
            // Records every id of the chat, whether fetched again or not, for the state listener.
            knownIdsMap.put(key, new ArrayList<>(cloudMessagesMap.keySet()));

            // Removing each entry once written leaves cloudMessages empty when the loop ends.
            iterator.remove();
        }


        DebugLog.logInfo("CloudMessageHandler", "ChatMessages Import Spend Time: " + (System.currentTimeMillis() - importStartTime));

        // Called only after all chats are written, with a list of ids for each chat key.
        callback.onStateMapUpdated(knownIdsMap);

        listener.onTaskCompleted(this);
    }

    /**
     * Reads the array stored under the chat's id in dataJO and skips entries that are not objects
     * or that parseMessage drops. It keys the rest by server id, so a repeated id keeps the later
     * entry and messages without an id share key 0. An empty result is logged and returned as
     * null.
     */
    private HashMap<BigInteger, ChatMessage> parseMessages(ConnectionProfile session, ChatKey chatKey, JSONObject dataJO) {
        HashMap<BigInteger, ChatMessage> result = new HashMap<>();

        JSONArray jsonMessagesArray = dataJO.optJSONArray(Integer.toString(chatKey.getId()));

        if (jsonMessagesArray != null) {
            for (int index = 0, total = jsonMessagesArray.length(); index < total; index++) {
                JSONObject messageJO = jsonMessagesArray.optJSONObject(index);
                if (messageJO == null) {
                    continue;
                }

                ChatMessage message = parseMessage(session, messageJO, false);
                if (message != null) {
                    result.put(message.getMessageId(), message);
                }
            }
        }

        if (result.size() == 0) {
            DebugLog.logWarning("CloudMessageHandler", "Cloud container received with error: No messages retrieved");
            return null;
        }

        return result;
    }

    /**
     * Turns one server message object into a FriendMessage or OutgoingMessage. It returns null for
     * null input, or when the own member state is STATE_DELIVERED. syncedMsg marks messages from
     * the id fetch and is passed to the payload constructors. With it, every type except voice
     * starts as STATE_SENDING; container messages and synced voice start as STATE_READ.
     */
    public static ChatMessage parseMessage(ConnectionProfile session, JSONObject messageJO, boolean syncedMsg) {
        if (messageJO == null) {
            return null;
        }

        String idString = messageJO.optString("id");
        // A missing or empty id becomes 0, which MessageKey.equals treats as no id.
        BigInteger messageId = !TextUtils.isEmpty(idString) ? new BigInteger(idString) : BigInteger.ZERO;

        int sentFromId = messageJO.optInt("senderId");
        int sentToId = messageJO.optInt("receiverId");
        int sentToType = messageJO.optInt("receiverType");
        long messageTime = messageJO.optLong("timestamp");

        JSONObject stateJO = messageJO.optJSONObject("state");

        JSONObject metaJO = messageJO.optJSONObject("meta");

        PushMetaData body = null;

        Schedule timer = null;

        if (metaJO != null) {
            String metaString = metaJO.toString();
            // Builds the generic payload first only to read its type, which then selects the typed
            // subclass. Types outside the cases keep the generic payload.
            body = new PushMetaData(metaString);

            switch (body.getType()) {
                case 7: // blast
                    body = new ArticleMessage(metaString, syncedMsg);
                    break;
                case 3: // attachment
                    body = new PushFileMetaData(metaString, syncedMsg);
                    break;
                case 2: // voice
                    body = new AudioPayload(metaString, syncedMsg);
                    break;
                case 6: // location
                    body = new LocationMessage(metaString, syncedMsg);
                    break;
                case 1: // mention
                    body = new TextMessage(metaString, syncedMsg);
                    break;
                case 11:
                    body = new FilePayload(metaString, syncedMsg);
                    break;
                case 12:
                    body = new SystemMessage(metaString, syncedMsg);
                    break;
            }

            // A timertask object inside meta becomes the message's Schedule.
            JSONObject timerJO = metaJO.optJSONObject("timertask");
            if (timerJO != null) {
                timer = new Schedule(timerJO);
            }
        }
        else {
            // A message without meta gets a type 5 payload with no further data.
            body = new PushMetaData(5, null, null);
        }

        int messageStatus = syncedMsg && body.getType() != 2 ? ChatMessage.MessageState.STATE_SENDING :
                ChatMessage.MessageState.STATE_READ;

        // receiverType 1 marks a group message. With own id 10, a message from 20 to 10 is filed
        // under 20, one from 10 to 20 under 20, and any message to group 7 under 7.
        boolean isGroupMsg = sentToType == 1;

        ChatMessage message = null;

        // Group and own messages are filed under the receiver, others under the sender
        int msgSender = isGroupMsg || sentFromId == session.getTbId() ? sentToId : sentFromId;

        // The own entry in the state map overrides the status that syncedMsg chose:
        // STATE_DELIVERED drops the message entirely and STATE_READ sets STATE_DELETED.
        if (stateJO != null) {
            int selfState = stateJO.optInt(Integer.toString(session.getTbId()));
            if (selfState == ChatMessage.MessageState.STATE_DELIVERED) {
                return null;
            }
            else if (selfState == ChatMessage.MessageState.STATE_READ) {
                messageStatus = ChatMessage.MessageState.STATE_DELETED;
            }
        }

        if (sentFromId == session.getTbId()) {
            // Outgoing message, check the state map of the other members
            boolean isRead = false;

            // Look for another member whose state is SENT, RECEIVED, READ or DELIVERED
            if (stateJO != null) {
                Iterator<String> itr = stateJO.keys();

                while (itr.hasNext()) {
                    String key = String.valueOf(itr.next());
                    int value = stateJO.optInt(key);

                    // Skips the own entry; one other member in any of the four states is enough.
                    // With own id 10, {"10":4,"20":2} sets isRead through member 20.
                    if (Integer.valueOf(key) != session.getTbId() && (value == ChatMessage.MessageState.STATE_READ
                            || value == ChatMessage.MessageState.STATE_SENT
                            || value == ChatMessage.MessageState.STATE_DELIVERED
                            || value == ChatMessage.MessageState.STATE_RECEIVED)) {
                        isRead = true;
                        break;
                    }
                }
            }

            // Every parsed message gets sequence 0 and receiver type 0, and the group flag fills
            // the pinned slot.
            message = new OutgoingMessage(messageId, 0, sentFromId, sentToId, msgSender, isGroupMsg,
                    messageStatus, (short) 0, new Date(messageTime), body, timer, isRead);
        }
        else {
            // Incoming message
            boolean isRead = false;

            if (stateJO != null) {
                int selfState = stateJO.optInt(Integer.toString(session.getTbId()));

                // An incoming message counts as read when the own state is RECEIVED or READ. READ
                // has already set the status to STATE_DELETED.
                if (selfState == ChatMessage.MessageState.STATE_RECEIVED
                        || selfState == ChatMessage.MessageState.STATE_READ) {
                    isRead = true;
                }
            }

            // From contact
            message = new FriendMessage(messageId, 0, sentFromId, sentToId, msgSender, isGroupMsg,
                    messageStatus, (short) 0, new Date(messageTime), body, timer, isRead);
        }

        return message;
    }

    /**
     * Joins the messages' ids with commas (11, 12 and 13 become "11,12,13") and posts them with
     * the session token and app key to the message-by-id endpoint. Each returned object is parsed
     * as a synced message. A null or failed response, or no data array, gives an empty list. Every
     * message passed in must have a non-null id.
     */
    public static ArrayList<ChatMessage> fetchMessagesByIds(ConnectionProfile session, ArrayList<ChatMessage> messages) {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("token", session.getTokenValue());
        postParams.put("appKey", session.getAppKey());

        postParams.put("clientType", "1");

        StringBuilder sb = new StringBuilder();

        String divisor = "";
        for (ChatMessage message : messages) {
            sb.append(divisor);
            sb.append(message.getMessageId().toString());

            divisor = ",";
        }

        postParams.put("messageId", sb.toString());

        BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("api/message/ids"), postParams);

        ArrayList<ChatMessage> options = new ArrayList<>();

        if (response != null) {
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsonMessages = response.getData().optJSONArray("data");
                if (jsonMessages != null && jsonMessages.length() > 0) {
                    for (int index = 0, total = jsonMessages.length(); index < total; index++) {
                        JSONObject messageJO = jsonMessages.optJSONObject(index);
                        if (messageJO == null) {
                            continue;
                        }

                        ChatMessage message = parseMessage(session, messageJO, true);

                        if (message != null) {
                            options.add(message);
                        }
                    }
                }
            }
        }

        return options;
    }

    /**
     * Sends the same request as fetchMessagesByIds for a plain id list, but keys the parsed
     * messages by server id, so a repeated id in the response keeps the later one.
     */
    public static HashMap<BigInteger, ChatMessage> fetchMessageMapByIds(ConnectionProfile session, ArrayList<BigInteger> ids) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("token", session.getTokenValue());
        postParams.put("appKey", session.getAppKey());

        postParams.put("clientType", "1");

        StringBuilder sb = new StringBuilder();

        String divisor = "";
        for (BigInteger id : ids) {
            sb.append(divisor);
            sb.append(id.toString());

            divisor = ",";
        }

        postParams.put("messageId", sb.toString());

        BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("api/message/ids"), postParams);

        HashMap<BigInteger, ChatMessage> messagesMap = new HashMap<>();

        if (response != null) {
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsonMessages = response.getData().optJSONArray("data");
                if (jsonMessages != null && jsonMessages.length() > 0) {
                    for (int index = 0, total = jsonMessages.length(); index < total; index++) {
                        JSONObject messageJO = jsonMessages.optJSONObject(index);
                        if (messageJO == null) {
                            continue;
                        }

                        ChatMessage message = parseMessage(session, messageJO, true);

                        if (message != null) {
                            messagesMap.put(message.getMessageId(), message);
                        }
                    }
                }
            }
        }

        return messagesMap;
    }
}
