package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bot action (menu button, element button or default action). The JSON "type" holds the full
 * action name, "<type>_<subType>", e.g. "Send_textMsg", "Goto_url" or "Show_submenu"; it is split
 * at the first underscore into getType() and getSubType(). The action's payload ("text", "url",
 * "submenu") is in "data", display options ("titleStyle", "uiStyle", "useNewWindow", "allowShare")
 * in "properties".
 */
public class BotAction {

    private final String type;
    private final String subType;
    private final String title;
    private final JSONObject data;
    private final JSONObject properties;
    private final JSONObject customMeta;

    private BotAction(String type, String subType, String title, JSONObject data, JSONObject properties, JSONObject customMeta) {
        this.type = type;
        this.subType = subType;
        this.title = title;
        // data and properties are never null, so callers can read optional keys directly.
        this.data = data != null ? data : new JSONObject();
        this.properties = properties != null ? properties : new JSONObject();
        this.customMeta = customMeta;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getTitle() {
        return title;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getProperties() {
        return properties;
    }

    /**
     * Custom metadata sent along with a text message; null when the action has none.
     */
    public JSONObject getCustomMeta() {
        return customMeta;
    }

    /**
     * The actions of a Show_submenu action; null when absent.
     */
    public JSONArray getSubmenu() {
        return data.optJSONArray("submenu");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", subType != null && subType.length() > 0 ? type + "_" + subType : type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("properties", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("customMeta", customMeta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static final class UiStyleValues {

        /**
         * Returns null for a null object or one without a "type".
         */
        public static BotAction fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            String fullType = json.optString("type");
            if (fullType.length() == 0) {
                return null;
            }
            String type = fullType;
            String subType = "";
            int separator = fullType.indexOf('_');
            if (separator >= 0) {
                type = fullType.substring(0, separator);
                subType = fullType.substring(separator + 1);
            }
            return new BotAction(type, subType, json.optString("title"), json.optJSONObject("data"),
                    json.optJSONObject("properties"), json.optJSONObject("customMeta"));
        }

        /**
         * Values of the "titleStyle" property.
         */
        public enum TitleStyles {
            primary,
            secondary;

            public static final class names {
                public static String primary() {
                    return TitleStyles.primary.name();
                }

                public static String secondary() {
                    return TitleStyles.secondary.name();
                }
            }
        }
    }

    public static final class SendTextMsg {
        public enum Types {
            textMsg;

            public static String type() {
                return "Send";
            }
        }
    }

    public static final class GotoUrl {
        public enum Types {
            url;

            public static String type() {
                return "Goto";
            }
        }
    }

    public static final class ShowSubmenu {
        public enum Types {
            submenu;

            public static String type() {
                return "Show";
            }
        }
    }
}
