/*
 * Holds a text message: its content string plus an optional link preview and an optional mention
 * block made of spans, a notify record and a time. The content sits at the top level of the
 * message JSON, while the preview and the mention sit inside a "text" object. parseFields reads
 * that layout after the base class reads its own fields, toJson writes it back, and toJsonObject
 * returns toJson unchanged. withText builds a new message JSON from copyReplyTree and copies
 * content and text into it.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends PushMetaData {

    private String content;
    private LinkPreview linkPreview;
    private Mention mention;

    public TextMessage(byte[] bytes) {
        super(bytes);
    }

    public TextMessage(String replyId) {
        super(replyId);
    }

    public TextMessage(String replyId, boolean isGroup) {
        super(replyId, isGroup);
    }

    /**
     * Passes the fixed value 1 to the base constructor with the id and the JSON.
     */
    public TextMessage(String msgId, JSONObject textEncoded) {
        super(1, msgId, textEncoded);
    }

    @Override
    protected void parseFields(JSONObject textEncoded, boolean fromServer) {

        super.parseFields(textEncoded, fromServer);

        // Read before and outside the text check, so content is set, to "" when absent, even when
        // there is no text object.
        content = textEncoded.optString("content");

        JSONObject encodedText = textEncoded.optJSONObject("text");
        // A missing text object leaves linkPreview and mention at their previous values.
        if(encodedText != null) {
            JSONObject textLinkPreview = encodedText.optJSONObject("linkPreview");
            if(textLinkPreview != null) {
                String link = textLinkPreview.optString("link");
                // Kept as the same JSONObject and may be null, in which case toJson drops the
                // ogData key.
                JSONObject ogData = textLinkPreview.optJSONObject("ogData");
                linkPreview = new LinkPreview(link, ogData);
            }

            JSONObject encodedTextMention = encodedText.optJSONObject("mention");
            if(encodedTextMention != null) {

                // Stays null for a missing or empty spans array; non-object entries are skipped,
                // so list positions may differ from array positions.
                ArrayList<Mention.Span> spans = null;

                JSONArray mentionEncodedSpans = encodedTextMention.optJSONArray("spans");
                if(mentionEncodedSpans != null && mentionEncodedSpans.length() > 0) {
                    spans = new ArrayList<>();
                    for (int i = 0; i < mentionEncodedSpans.length(); i++) {
                        JSONObject span = mentionEncodedSpans.optJSONObject(i);
                        if(span != null) {
                            String id = span.optString("id");
                            String type = span.optString("type");
                            String displayText = span.optString("displayText");
                            // startIndex defaults to 0 when absent.
                            int startIndex = span.optInt("startIndex");
                            spans.add(new Mention.Span(id, type, displayText, startIndex));
                        }
                    }
                }

                Mention.Notify notify = null;
                JSONObject encodedTextMentionNotify = encodedTextMention.optJSONObject("notify");
                if(encodedTextMentionNotify != null) {
                    // Every id missing from notify becomes 0, and every missing name becomes an
                    // empty string.
                    int senderId =
                        encodedTextMentionNotify.optInt("senderId");
                    String senderName =
                        encodedTextMentionNotify.optString("senderName");
                    int receiverId = encodedTextMentionNotify.optInt("receiverId");
                    String receiverName = encodedTextMentionNotify.optString("receiverName");
                    int groupId = encodedTextMentionNotify.optInt("groupId");
                    String groupName = encodedTextMentionNotify.optString("groupName");
                    notify = new Mention.Notify(senderId, senderName, receiverId, receiverName, groupId, groupName);
                }
                // A mention without a time gets 0, and the mention is created even when spans and
                // notify are both null.
                long time = encodedTextMention.optLong("time");
                mention = new Mention(spans, notify, time);
            }
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public LinkPreview getLinkPreview() {
        return linkPreview;
    }

    public void setLinkPreview(LinkPreview linkPreview) {
        this.linkPreview = linkPreview;
    }

    public Mention getMention() {
        return mention;
    }

    public void setMention(Mention mention) {
        this.mention = mention;
    }

    @Override
    public JSONObject toJson(){

        JSONObject textEncoded = super.toJson();

        try {
            textEncoded.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The text object is always written, as {} when there is neither a preview nor a mention.
        JSONObject encodedText = new JSONObject();

        if(linkPreview != null) {

            JSONObject encodedTextLinkPreview = new JSONObject();
            try {
                encodedTextLinkPreview.put("link", linkPreview.getLink());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encodedTextLinkPreview.put("ogData", linkPreview.getOgData());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                encodedText.put("linkPreview",
                    encodedTextLinkPreview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(mention != null) {
            JSONObject encodedTextMention = new JSONObject();
            ArrayList<Mention.Span> spans = mention.getSpans();
            // Spans are written only when the list is non-empty, so an empty list comes back from
            // parseFields as null.
            if(spans != null && spans.size() > 0) {
                JSONArray mentionEncodedSpans = new JSONArray();
                for (int i = 0; i < spans.size(); i++) {
                    Mention.Span span = spans.get(i);
                    JSONObject spanObj = new JSONObject();
                    try {
                        spanObj.put("id",span.getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        spanObj.put("type",span.getType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        spanObj.put("displayText",span.getDisplayText());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        spanObj.put("startIndex",span.getStartIndex());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Putting at index i fills positions 0, 1, 2 and so on in order, which
                        // gives the same array as appending, with each span at its list position.
                        mentionEncodedSpans.put(i, spanObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    encodedTextMention.put("spans", mentionEncodedSpans);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Mention.Notify notify = mention.getNotify();
            // A null notify omits the key, and parseFields reads that back as a null notify.
            if(notify != null) {
                JSONObject encodedTextMentionNotify = new JSONObject();
                try {
                    encodedTextMentionNotify.put("senderId",
                        notify.getSenderId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    encodedTextMentionNotify.put("senderName",
                        notify.getSenderName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    encodedTextMentionNotify.put("receiverId",
                        notify.getReceiverId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    encodedTextMentionNotify.put("receiverName",
                        notify.getReceiverName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    encodedTextMentionNotify.put("groupId",
                        notify.getGroupId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    encodedTextMentionNotify.put("groupName",
                        notify.getGroupName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    encodedTextMention.put("notify", encodedTextMentionNotify);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // time is written even when it is 0, so it survives a round trip unchanged.
                encodedTextMention.put("time", mention.getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                encodedText.put("mention", encodedTextMention);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            textEncoded.put("text", encodedText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return textEncoded;
    }

    @Override
    public JSONObject toJsonObject(){
        return toJson();
    }

    /**
     * Both puts share one try, so a failure on content skips text. A missing content becomes ""
     * through optString and is written, while a missing text object removes the key from the copy.
     */
    public static JSONObject withText(JSONObject pushEncoded, int type){

        JSONObject encodedTextMessage = copyReplyTree(pushEncoded, type);

        try {
            encodedTextMessage.put("content",
                pushEncoded.optString("content"));
            encodedTextMessage.put("text",
                pushEncoded.optJSONObject("text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encodedTextMessage;
    }

    public static class LinkPreview {

        private String link;
        private JSONObject ogData;
        public LinkPreview(String link, JSONObject ogData){
            this.link = link;
            this.ogData = ogData;
        }
        public String getLink() {
            return link;
        }
        public JSONObject getOgData() {
            return ogData;
        }
    }

    /**
     * Built by parseFields; spans and notify may each be null, and the list is kept by reference.
     */
    public static class Mention {
        private ArrayList<Span> spans;
        private Notify notify;
        private long time;

        public Mention(ArrayList<Span> spans, Notify notify, long time) {
            this.spans = spans;
            this.notify = notify;
            this.time = time;
        }
        public ArrayList<Span> getSpans() {
            return spans;
        }
        public Notify getNotify() {
            return notify;
        }
        public long getTime() {
            return time;
        }
        public static class Span {
            /**
             * String constants for span types; parseFields stores the type as read, without
             * checking it against them.
             */
            public static class SpanType {
                public static final String USER = "user";
                public static final String GROUP = "group";
            }

            private String id;
            private String type;
            private String displayText;
            private int startIndex;

            public Span(String id, String type, String displayText, int startIndex) {
                this.id = id;
                this.type = type;
                this.displayText = displayText;
                this.startIndex = startIndex;
            }
            public String getId() {
                return id;
            }
            public String getType() {
                return type;
            }
            public String getDisplayText() {
                return displayText;
            }
            public int getStartIndex() {
                return startIndex;
            }
            /**
             * startIndex is the only Span field that can change after construction.
             */
            public void setStartIndex(int startIndex) {
                this.startIndex = startIndex;
            }
        }
        /**
         * Sender, receiver and group ids and names, kept as read from the notify object.
         */
        public static class Notify {
            private int senderId;
            private String senderName;
            private int receiverId;
            private String receiverName;
            private int groupId;
            private String groupName;

            public Notify(int senderId, String senderName, int receiverId, String receiverName,
                int groupId, String groupName) {
                this.senderId = senderId;
                this.senderName = senderName;
                this.receiverId = receiverId;
                this.receiverName = receiverName;
                this.groupId = groupId;
                this.groupName = groupName;
            }
            public int getSenderId() {
                return senderId;
            }
            public String getSenderName() {
                return senderName;
            }
            public int getReceiverId() {
                return receiverId;
            }
            public String getReceiverName() {
                return receiverName;
            }
            public int getGroupId() {
                return groupId;
            }
            public String getGroupName() {
                return groupName;
            }
        }
    }
}
