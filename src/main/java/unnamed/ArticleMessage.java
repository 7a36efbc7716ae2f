/*
 * Holds an article-style message: subject, excerpt text with «key» placeholders, a preview image
 * link and size, a share flag and link, attachments and action buttons, stored in a nested "meta"
 * JSON object. parseFields lets the base class read its own fields first, then fills this class's
 * fields from "meta" and from a top-level "placeholder" object. toJson reverses that, and
 * toJsonObject adds attachmentUrl on top of toJson's output. getResolvedExcerpts substitutes
 * placeholder values into the excerpt each time it is called, and the nested Size, Attachment and
 * Button2 classes hold the parsed values that toJson writes back.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleMessage extends PushMetaData {

    private int version;
    private String baseUrl;
    private String subject;
    private String excerpts;
    /**
     * Maps a placeholder key to its replacement text, so key "city" fills every «city» marker in
     * the excerpt; it stays null until parseFields gets past its meta check, which is why readers
     * test it for null.
     */
    private HashMap<String, String> placeholder;
    private String previewUrl;
    private Size previewDimension;
    private boolean shareable;
    private String shareUrl;

    private ArrayList<Attachment> attachments;
    private ArrayList<Button2> buttons;
    /**
     * Read from meta by parseFields but written back only by toJsonObject, never by toJson.
     */
    private String attachmentUrl;

    public ArticleMessage(byte[] bytes) {
        super(bytes);
    }

    public ArticleMessage(String replyId) {
        super(replyId);
    }

    public ArticleMessage(String replyId, boolean isGroup) {
        super(replyId, isGroup);
    }

    /**
     * Passes the fixed value 7 to the base constructor with the id and the JSON; each sibling
     * message class passes its own value here.
     */
    public ArticleMessage(String msgId, JSONObject articleEncoded) {
        super(7, msgId, articleEncoded);
    }

    @Override
    protected void parseFields(JSONObject articleEncoded, boolean fromServer) {

        // The base class reads its fields first; everything below only adds this class's fields.
        super.parseFields(articleEncoded, fromServer);

        JSONObject meta = articleEncoded.optJSONObject("meta");
        // Without a meta object the method stops here, and every field below keeps its previous
        // value, so placeholder, attachments and buttons can remain null.
        if (meta == null) {
            return;
        }

        version = meta.optInt("version");
        subject = meta.optString("subject");
        excerpts = meta.optString("excerpts");
        // A fresh map on each parse, so keys from an earlier parse do not linger.
        placeholder = new HashMap<>();
        // Placeholders sit at the top level of the message, beside meta rather than inside it, and
        // toJson writes them back to the same place.
        JSONObject articleEncodedPlaceholder = articleEncoded.optJSONObject("placeholder");
        if(articleEncodedPlaceholder != null) {
            Iterator<String> placeholderKeys = articleEncodedPlaceholder.keys();
            while (placeholderKeys.hasNext()) {
                String key = placeholderKeys.next();
                // optString turns a numeric or boolean value into its string form, so every stored
                // value is a non-null string.
                String value =
                    articleEncodedPlaceholder.optString(key);
                placeholder.put(key, value);
            }
        }
        baseUrl = meta.optString("baseUrl");
        previewUrl = meta.optString( "previewUrl");
        JSONObject dimension =
            meta.optJSONObject("previewDimension");
        // previewDimension stays null when the JSON has no previewDimension; a partial object such
        // as {"width": 300} gives Size(300, 0) because optInt defaults to 0.
        if (dimension != null) {
            int width = dimension.optInt("width");
            int height = dimension.optInt("height");
            previewDimension = new Size(width, height);
        }
        shareable = meta.optBoolean("shareable");
        shareUrl = meta.optString("shareUrl");

        // A missing or empty attachments array yields an empty list, not null, and entries that
        // are not JSON objects are skipped, so list positions can differ from array positions.
        attachments = new ArrayList<>();
        JSONArray articleEncodedAttachments =
            meta.optJSONArray("attachments");
        if(articleEncodedAttachments != null &&
            articleEncodedAttachments.length() > 0){
            for (int i = 0; i < articleEncodedAttachments.length(); i++) {
                JSONObject attachment =
                    articleEncodedAttachments.optJSONObject(i);
                if(attachment != null){
                    String contentType = attachment.optString("contentType");
                    String name = attachment.optString("name");
                    String url = attachment.optString("url");
                    long size = attachment.optLong("size");
                    attachments.add(new Attachment(contentType, name, url, size));
                }
            }
        }

        // Buttons follow the same pattern: non-object entries are skipped, and a button without
        // its own meta keeps a null meta, which toJson then leaves out.
        buttons = new ArrayList<>();
        JSONArray articleEncodedButtons = meta.optJSONArray("buttons");
        if(articleEncodedButtons != null && articleEncodedButtons.length() > 0) {
            for (int i = 0; i < articleEncodedButtons.length(); i++) {
                JSONObject bottom = articleEncodedButtons.optJSONObject(i);
                if(bottom != null){
                    String actionType = bottom.optString("actionType");
                    String display = bottom.optString("display");
                    JSONObject buttonMeta = bottom.optJSONObject("meta");
                    buttons.add(new Button2(actionType, display, buttonMeta));
                }
            }
        }

        attachmentUrl = meta.optString("attachmentUrl");
    }

    public int getVersion() {
        return version;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getExcerpts() {
        return excerpts;
    }

    /**
     * Returns the excerpt with each «key» marker replaced by its placeholder value. For example,
     * "Hi «who», see «what»" with {who: "team", what: "news"} gives "Hi team, see news".
     * String.replace swaps every occurrence, and a key with no marker in the text changes nothing.
     * Because the map's iteration order decides which replacement runs first, a value that
     * contains another key's marker may or may not be replaced again. A null excerpt returns null,
     * and a null or empty map returns the excerpt unchanged.
     */
    public String getResolvedExcerpts() {
        String finalText = excerpts;

        if(finalText != null && placeholder != null && placeholder.size() > 0){
            Iterator it = placeholder.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                finalText = finalText.replace("«"+pair.getKey()+"»", (String)pair.getValue());
            }
        }

        return finalText;
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in getResolvedExcerpts
     * and toJson.
     */
    public HashMap<String, String> getPlaceholder() {
        return placeholder;
    }

    public boolean isShareable() {
        return shareable;
    }

    public Size getPreviewDimension() {
        return previewDimension;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Null when no meta was ever parsed; after a successful parse it is at worst an empty list.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public ArrayList<Button2> getButtons() {
        return buttons;
    }

    public void setButtons(ArrayList<Button2> buttons) {
        this.buttons = buttons;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    /**
     * Builds the base JSON, then adds a fresh meta object in the key layout parseFields reads.
     * Each put has its own try, so one failing key is logged and the others are still written. A
     * null string field drops its key, since JSONObject.put with a null value removes the mapping.
     * Placeholder, previewDimension, attachments and buttons are written only when present and
     * non-empty, so an empty list is written as a missing key and parses back to an empty list.
     */
    @Override
    public JSONObject toJson(){

        JSONObject encodedMessage = super.toJson();

        JSONObject meta = new JSONObject();
        try {
            meta.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            meta.put("subject", subject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            meta.put("excerpts", excerpts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(placeholder != null && placeholder.size() > 0) {
            JSONObject articleEncodedPlaceholder = new JSONObject();
            for (Map.Entry <String, String> entry : placeholder.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                try {
                    articleEncodedPlaceholder.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Goes on the message itself rather than into meta, matching where parseFields
                // reads placeholders.
                encodedMessage.put("placeholder", articleEncodedPlaceholder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            meta.put("baseUrl", baseUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            meta.put("previewUrl", previewUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(previewDimension != null) {
            JSONObject articleEncodedPreviewDimension = new JSONObject();
            try {
                articleEncodedPreviewDimension.put("width",
                    previewDimension.width);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                articleEncodedPreviewDimension.put("height",
                    previewDimension.height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                meta.put("previewDimension",
                    articleEncodedPreviewDimension);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            meta.put("shareable", shareable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            meta.put("shareUrl", shareUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(attachments != null && attachments.size() > 0){
            JSONArray articleEncodedAttachments = new JSONArray();

            for (Attachment a : attachments) {
                JSONObject articleEncodedAttachment = new JSONObject();
                try {
                    articleEncodedAttachment.put("contentType",
                        a.getContentType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    articleEncodedAttachment.put("name", a.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    articleEncodedAttachment.put("url", a.getUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    articleEncodedAttachment.put("size", a.getSize());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Appended in list order, so parsing the result rebuilds the attachments in the
                // same order.
                articleEncodedAttachments.put(articleEncodedAttachment);
            }
            try {
                meta.put("attachments", articleEncodedAttachments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(buttons != null && buttons.size() > 0){
            JSONArray articleEncodedBottoms = new JSONArray();
            for (Button2 b : buttons) {
                JSONObject articleEncodedActionButton = new JSONObject();
                try {
                    articleEncodedActionButton.put("actionType",
                        b.getActionType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    articleEncodedActionButton.put("display",
                        b.getDisplay());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    articleEncodedActionButton.put("meta", b.getMeta());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                articleEncodedBottoms.put(articleEncodedActionButton);
            }
            try {
                meta.put("buttons", articleEncodedBottoms);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            encodedMessage.put("meta", meta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return encodedMessage;
    }

    /**
     * Reuses toJson and then adds attachmentUrl to its meta; optJSONObject returns the same object
     * held in body, so the put changes body directly. A null attachmentUrl removes the key,
     * leaving the result equal to toJson's.
     */
    @Override
    public JSONObject toJsonObject(){

        JSONObject body = toJson();
        JSONObject json = body.optJSONObject("meta");
        if(json != null){
            try {
                json.put("attachmentUrl", attachmentUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return body;
    }

    /**
     * Starts from copyReplyTree's result for the given type and carries over pushEncoded's meta
     * object by reference; when pushEncoded has no meta, the put with null removes any meta key
     * from the copy.
     */
    public static JSONObject withMeta(JSONObject pushEncoded, int type){

        JSONObject encodeStickerMessage = copyReplyTree(pushEncoded, type);

        try {
            encodeStickerMessage.put("meta",
                pushEncoded.optJSONObject("meta"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encodeStickerMessage;
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Attachment{
        private String contentType;
        private String name;
        private String url;
        private long size;
        public Attachment(String contentType, String name, String url, long size){
            this.contentType = contentType;
            this.name = name;
            this.url = url;
            this.size = size;
        }
        public String getContentType() {
            return contentType;
        }
        public String getName() {
            return name;
        }
        public String getUrl() {
            return url;
        }
        public long getSize() {
            return size;
        }
        /**
         * Linear search returning the first index whose url equals urlValue, or -1; with urls [a,
         * b, a], looking up a gives 0 and looking up c gives -1.
         */
        public static int indexOfUrl(ArrayList<Attachment> arrayList, String urlValue){

            for (int i = 0; i < arrayList.size(); i++) {
                String url = arrayList.get(i).getUrl();

                if (url.equals(urlValue)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * One action button as read from meta: its actionType, its display text and its own meta
     * object, which is kept by reference and written back unchanged.
     */
    public static class Button2 {

        private String actionType;
        private String display;
        private JSONObject meta;

        public Button2(String type, String title, JSONObject meta){
            this.actionType = type;
            this.display = title;
            this.meta = meta;
        }

        public String getActionType() {
            return actionType;
        }

        public String getDisplay() {
            return display;
        }

        public JSONObject getMeta() {
            return meta;
        }
        public class TextMsgType {
            public static final String TEXT_MSG = "textMsg";
        }
    }

    public static class Version {
        public static final int VERSION = 2;
    }
}
