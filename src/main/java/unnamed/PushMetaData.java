/*
 * Holds a push message's type, text content, custom metadata object and quoted reply. These are
 * parsed from JSON given as UTF-8 bytes or as a string, or they are set directly. Parsing goes
 * through the overridable parseFields, which subclasses extend to read more keys; input that fails
 * to parse leaves every field at its default and logs an error. toJson writes the four fields
 * back, and copyReplyTree builds a small copy of a quoted message that keeps its type and at most
 * one more level of reply.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push metadata Generator
 */
public class PushMetaData {

    // Push type definition
    public static class MessageType {
        public static final int TYPE_1 = 1;
        public static final int TYPE_2 = 2;
        public static final int TYPE_3 = 3;
        public static final int TYPE_4 = 4;
        public static final int TYPE_5 = 5;
        public static final int TYPE_6 = 6;
        public static final int TYPE_7 = 7;
        public static final int TYPE_8 = 8;
        public static final int TYPE_11 = 11;
        public static final int TYPE_12 = 12;
    }

    // Push type definition
    public static class MessageTypeKeys {
        public static final String VOICE = "tb_voice";
        public static final String VOICE_GP = "tb_voice_gp";

        public static final String TEXT = "tb_text";
        public static final String TEXT_GP = "tb_text_gp";

        public static final String DEFAULT_TEXT = "tb_default_text";
        public static final String DEFAULT_TEXT_GP = "tb_default_text_gp";

        public static final String IMG = "tb_img";
        public static final String IMG_GP = "tb_img_gp";
        public static final String VIDEO = "tb_video";
        public static final String VIDEO_GP = "tb_video_gp";
        public static final String LOCATION = "tb_location";
        public static final String LOCATION_GP = "tb_location_gp";
        public static final String CONTACT = "tb_contact";
        public static final String CONTACT_GP = "tb_contact_gp";

        public static final String FORM = "tb_form";
        public static final String FORM_GP = "tb_form_gp";

        public static final String FILE = "tb_file";
        public static final String FILE_GP = "tb_file_gp";
    }

    // Push content type
    private int type;

    // Push content
    private String pushContent;

    // Message custom metadata
    private JSONObject customMeta;

    /**
     * Filled from the "reply" key or by setReply; it stays null for the constructor that assigns
     * fields directly.
     */
    private JSONObject replyData;

    /**
     * Decoding and JSON errors are caught and printed, and the object is still built with
     * parseFields receiving null. A successful parse is logged pretty-printed with an indent of 3.
     */
    public PushMetaData(byte[] rawMetaData) {
        JSONObject metaData = null;

        try {
            metaData = new JSONObject(new String(rawMetaData, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (metaData != null) {
            try {
                DebugLog.logInfo("ReplyDebug", "MetaData:\n" + metaData.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // parseFields is overridable and runs here inside the constructor, before any subclass
        // field initializers run.
        parseFields(metaData, false);
    }

    public PushMetaData(String jsonString) {
        JSONObject metaData = null;

        try {
            metaData = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parseFields(metaData, false);
    }

    /**
     * Same as the single-string constructor, except that the flag is handed on to parseFields.
     */
    public PushMetaData(String jsonString, boolean hasReplyData) {
        JSONObject metaData = null;

        try {
            metaData = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parseFields(metaData, hasReplyData);
    }

    /**
     * Assigns the fields without parsing: parseFields is not called and the reply stays null.
     */
    public PushMetaData(int typeCode, String content, JSONObject meta) {
        type = typeCode;
        pushContent = content;
        customMeta = meta;
    }

    /**
     * A null argument means parsing failed during construction, so the fields keep their defaults:
     * type 0 and the others null. Missing keys give 0 for the type, an empty string for the
     * content and null for the two objects.
     */
    protected void parseFields(JSONObject metaData, boolean hasReply) {
        if (metaData != null) {
            type = metaData.optInt("type");
            pushContent = metaData.optString("pushContent");
            customMeta = metaData.optJSONObject("customMeta");
            replyData = metaData.optJSONObject("reply");
        } else {
            DebugLog.logError("MetaData", "Error: Try to init MetaData with null JSONObject");
        }
    }

    /**
     * Get default message type
     */
    public int getType() {
        return type;
    }

    /**
     * Get default message content
     */
    public String getPushContent() {
        return pushContent;
    }

    /**
     * Default custom metadata
     */
    public JSONObject getCustomMeta() {
        return customMeta;
    }
    public JSONObject getReply(){
        return replyData;
    }

    public  void setReply(JSONObject replyInfo){
        this.replyData = replyInfo;
    }

    /**
     * Each key goes in its own try, so one failure does not drop the rest. JSONObject.put removes
     * the key for a null value, so a null customMeta or reply is simply absent.
     */
    public JSONObject toJson() {
        JSONObject metaData = new JSONObject();
        try {
            metaData.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            metaData.put("pushContent", pushContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            metaData.put("customMeta", customMeta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            metaData.put("reply", replyData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * 将本对象转化成Json对象，包含Reply信息
     */
    public JSONObject toJsonObject() {
        // toJson dispatches on the runtime class, so a subclass override of toJson also shapes
        // this result.
        return this.toJson();
    }


    /**
     * 组装引用的message的reply，只复制type和下一层的reply
     */
    public static JSONObject copyReplyTree(JSONObject message3,int i) {
        // Depth guard: with i of 0 the nested reply is included, as converted by
        // ChatMessage.fromJson at depth 1, and with i of 1 or more only the type is copied. A
        // missing type is copied as 0.
        JSONObject pushmeta = new JSONObject();
        try {
            pushmeta.put("type",message3.optInt("type"));
            if (i < 1 ){
                JSONObject subobject = message3.optJSONObject("reply");
                if (subobject != null){
                    pushmeta.put("reply",ChatMessage.fromJson(subobject,i+1));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushmeta;

    }
}
