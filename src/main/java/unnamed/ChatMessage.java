/*
 * Models one chat message as an abstract base. It holds a MessageKey (server id and local
 * sequence), the sender, receiver and chat id, a status code and a typed payload; FriendMessage
 * and OutgoingMessage add a read flag. MessageKey keeps a message's identity from unsent to
 * synced: equality prefers the server id and falls back to the sequence, and toString and parse
 * round-trip it as "id;sequence". hasAllFiles asks FilePaths where the media a message refers to
 * should be and checks that it is on disk. The two static JSON helpers copy a message's fields
 * into or out of a flat JSONObject keyed by id, senderId, receiverId, receiverType, timestamp and
 * meta.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatMessage {
    /**
     * Pairs a server id, which may be null, with a local sequence number. fromId sets sequence 0
     * and fromSequence sets a null id.
     */
    public static class MessageKey {
        private BigInteger messageId;
        private int sequence;

        public static MessageKey fromId(BigInteger id) {
            return new MessageKey(id, 0);
        }

        public static MessageKey fromSequence(int sequence) {
            return new MessageKey(null, sequence);
        }

        public MessageKey(BigInteger id, int sequence) {
            messageId = id;
            this.sequence = sequence;
        }

        public BigInteger getMessageId() {
            return messageId;
        }

        public int getSequence() {
            return sequence;
        }

        /**
         * Writes "id;sequence", using the literal null for a missing id: key(100, 0) gives "100;0"
         * and key(null, 3) gives "null;3". parse reads this format back.
         */
        @Override
        public String toString() {
            String toString = "";

            if (messageId != null)
                toString += messageId.toString();
            else
                toString += "null";

            toString += ";";

            toString += Integer.toString(sequence);

            return toString;
        }

        /**
         * Inverse of toString: "null;3" gives a key with no id and sequence 3. It returns null for
         * null input, for a string that does not split into exactly two parts such as "1;2;3", and
         * for a non-integer sequence. The id part must be decimal digits or the literal null,
         * because its BigInteger parse sits outside the try.
         */
        public static MessageKey parse(String value) {
            if (value == null)
                return null;

            // split drops trailing empty strings, so "5;" yields a single part and parse returns
            // null.
            String[] values = value.split(";");

            if (values.length != 2)
                return null;

            BigInteger messageId = null;

            if (!values[0].equals("null"))
                messageId = new BigInteger(values[0]);

            int sequence;

            try {
                sequence = Integer.valueOf(values[1]);
            }
            catch (NumberFormatException e) {
                return null;
            }

            return new MessageKey(messageId, sequence);
        }

        /**
         * Worked cases: (100, 0) and (100, 7) are equal by id, and (0, 3) and (null, 3) are equal
         * by sequence. (100, 3) and (200, 3) differ, because two positive ids hide the sequences.
         * A key with sequence 0 and no usable id equals only itself.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;

            if (o == null)
                return false;

            if (!(o instanceof MessageKey))
                return false;

            MessageKey key = (MessageKey) o;

            // Ids win only when both keys have one; a message id of 0, as an unsent message read
            // back from the store carries, is none. A keyed and an unkeyed message fall back to
            // comparing sequences.
            if (this.messageId != null && key.messageId != null
                    && this.messageId.signum() > 0 && key.messageId.signum() > 0) {
                return messageId.equals(key.messageId);
            }
            else {
                return this.sequence > 0 && key.sequence > 0 && this.sequence == key.sequence;
            }
        }

        @Override
        public int hashCode() {
            int result = 17;

            // A key with an id can equal another by id or an id-less key by sequence, so neither
            // field can be hashed without breaking equal keys.
            return result;
        }
    }

    /**
     * Integer status codes stored in ChatMessage.status.
     */
    public static class MessageState
    {
        /**
         * parseMessage reads each member's state with these same codes. An own state of
         * STATE_DELIVERED drops a cloud message, and an own state of STATE_READ gives it
         * STATE_DELETED.
         */
        public static final int STATE_NONE = 0;

        public static final int STATE_SENDING = 1;
        public static final int STATE_SENT = 2;
        public static final int STATE_RECEIVED = 3;
        public static final int STATE_READ = 4;
        public static final int STATE_DELIVERED = 5;
        public static final int STATE_DELETED = 6;
        public static final int STATE_EXPIRED = 7;
        public static final int STATE_FAILED = 8;
    }

    /**
     * Stays null on instances built with the no-argument constructor until setMessageKey is
     * called; getMessageId and getSequence then return null and 0.
     */
    private MessageKey messageKey;
    private int localId; // Chat id: the receiver for group or own messages, otherwise the sender
    /**
     * parseMessage stores the group flag here, and the import task rebuilds a chat key from
     * localId plus this flag.
     */
    private boolean pinned;
    private int senderId;
    private int receiverId;
    /**
     * Holds one of the MessageState codes.
     */
    private int status;
    /**
     * parseMessage always sets 0 here; toJson and fromJson copy it as receiverType.
     */
    private short receiverType;
    private Date timestamp;
    /**
     * Its getType value picks how hasAllFiles checks files and which payload subclass parseMessage
     * builds.
     */
    private PushMetaData content;
    private Schedule timer;

    public ChatMessage() {

    }

    public ChatMessage(BigInteger messageId, int sequence, int senderId, int receiverId, int localId, boolean pinned,
                    int status, short receiverType, Date timestamp, PushMetaData content, Schedule timer) {
        this.messageKey = new MessageKey(messageId, sequence);
        this.localId = localId;
        this.pinned = pinned;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.status = status;
        this.receiverType = receiverType;
        this.timestamp = timestamp;
        this.content = content;
        this.timer = timer;
    }

    public BigInteger getMessageId() {
        if (messageKey != null)
            return messageKey.getMessageId();
        else
            return null;
    }

    public int getSequence() {
        if (messageKey != null)
            return messageKey.getSequence();
        else
            return 0;
    }

    public MessageKey getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(MessageKey messageKey) {
        this.messageKey = messageKey;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    /**
     * Returns -1 when there is no content; that value matches no case in hasAllFiles, which then
     * returns true.
     */
    public int getContentType() {
        return content == null ? -1 : content.getType();
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public short getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(short receiverType) {
        this.receiverType = receiverType;
    }

    public PushMetaData getContent() {
        return content;
    }

    public void setContent(PushMetaData content) {
        this.content = content;
    }

    public Schedule getTimer() {
        return timer;
    }

    public void setTimer(Schedule timer) {
        this.timer = timer;
    }

    /**
     * Returns false as soon as one expected file is missing. For an attachment (type 3) it checks
     * each file index, and for voice (type 2) a single voice file; any other type returns true.
     * The first file's content type picks the check for every file. For two images where the
     * preview for index 1 is absent, the result is false.
     */
    public boolean hasAllFiles(Context context, int accountId) {
        boolean result = true;

        switch (getContentType()) {
            case 3: { // attachment
                // Type 3 content is cast to PushFileMetaData. A different class with type 3 would
                // throw ClassCastException.
                ArrayList<PushFileMetaData.FileInfo> files = ((PushFileMetaData) content).getFiles();
                if (files != null && files.size() > 0) {
                    PushFileMetaData.FileInfo part = files.get(0);

                    // Each image index needs both its preview and its full image on disk.
                    if (part.getContentType().startsWith("image")) {
                        for (int index = 0; index < files.size(); index++) {
                            String previewPath = FilePaths.getImagePreviewPath(context, accountId, this, index);
                            if (!(new File(previewPath)).exists()) {
                                result = false;
                                break;
                            }

                            String imagePath = FilePaths.getImagePath(context, accountId, this, index);
                            if (!(new File(imagePath)).exists()) {
                                result = false;
                                break;
                            }
                        }
                    }
                    else if (part.getContentType().startsWith("video")) {
                        for (int index = 0; index < files.size(); index++) {
                            // Checks the video at each index.
                            String videoPath = FilePaths.getVideoPath(context, accountId, this, index);
                            if (!(new File(videoPath)).exists()) {
                                result = false;
                                break;
                            }
                        }
                    }
                    else if (part.getContentType().startsWith("text/vcard")) {
                        for (int index = 0; index < files.size(); index++) {
                            String vcardPath = FilePaths.getContactCardPath(context, accountId, this, index);
                            if (!(new File(vcardPath)).exists()) {
                                result = false;
                                break;
                            }
                        }
                    }
                    else {
                        for (int index = 0; index < files.size(); index++) {
                            // Each file is looked up by its own extension and index.
                            String filePath = FilePaths.getFilePath(context, accountId, this, files.get(index).getFileExtension(), index);
                            if (!(new File(filePath)).exists()) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
                else {
                    // An attachment with a null or empty file list counts as incomplete.
                    result = false;
                }
            } break;

            case 2: { // voice
                String voicePath = FilePaths.getVoicePath(context, accountId, this);
                if (!(new File(voicePath)).exists()) {
                    result = false;
                }
            } break;
        }

        return result;
    }

    /**
     * Needs a non-null id, timestamp and content, since each is dereferenced. A JSONException is
     * only printed, and the partly filled object is returned.
     */
    public static JSONObject toJson(ChatMessage message) {
        JSONObject result = new JSONObject();

        try {
            result.put("id", message.getMessageId().toString());
            result.put("senderId", message.getSenderId());
            result.put("receiverId", message.getReceiverId());
            result.put("receiverType", message.getReceiverType());
            result.put("timestamp", message.getTimestamp().getTime());
            result.put("meta", message.getContent().toJson());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a new JSONObject, not a ChatMessage. Top-level fields are copied with opt defaults
     * (an empty string for id, 0 for numbers), and meta is rebuilt by the helper for its type. A
     * missing meta, or a meta type other than 1, 2, 3, 6 or 7, puts no meta key.
     */
    public static JSONObject fromJson(JSONObject json, int accountId) {
        JSONObject result = new JSONObject();

        try {
            result.put("id", json.optString("id"));
            result.put("senderId", json.optInt("senderId"));
            result.put("receiverId", json.optInt("receiverId"));
            result.put("receiverType", json.optInt("receiverType"));
            result.put("timestamp", json.optLong("timestamp"));

            JSONObject meta = json.optJSONObject("meta");
            if (meta != null) {
                int type = meta.optInt("type");

                switch (type) {
                    case 1: // mention
                        result.put("meta", TextMessage.withText(meta, accountId));
                        break;

                    case 2: // voice
                        result.put("meta", AudioPayload.withDuration(meta, accountId));
                        break;

                    case 3: // attachment
                        result.put("meta", PushFileMetaData.copyWithFiles(meta, accountId));
                        break;

                    case 6: // location
                        result.put("meta", LocationMessage.withLocation(meta, accountId));
                        break;

                    case 7: // blast
                        result.put("meta", ArticleMessage.withMeta(meta, accountId));
                        break;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
