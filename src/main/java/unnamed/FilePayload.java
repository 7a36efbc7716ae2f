package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message type 11: bot element cards. "layoutType" names how the cards are shown and "elements"
 * holds the cards, each with an image, title, subtitle, buttons and a default action.
 */
public class FilePayload extends PushMetaData {

    public enum LayoutType {
        carousel
    }

    // No field initialisers: the base constructors call parseFields before they would run.
    private LayoutType layoutType;
    private ArrayList<Element> elements;

    public FilePayload(byte[] bytes) {
        super(bytes);
    }

    public FilePayload(String jsonString) {
        super(jsonString);
    }

    public FilePayload(String jsonString, boolean hasReplyData) {
        super(jsonString, hasReplyData);
    }

    /**
     * An unknown or missing layout type leaves getLayoutType null; a missing "elements" array
     * leaves getElements null.
     */
    @Override
    protected void parseFields(JSONObject metaData, boolean hasReply) {

        super.parseFields(metaData, hasReply);

        if (metaData == null) {
            return;
        }

        String layout = metaData.optString("layoutType");
        layoutType = null;
        for (LayoutType value : LayoutType.values()) {
            if (value.name().equals(layout)) {
                layoutType = value;
            }
        }

        elements = null;
        JSONArray encodedElements = metaData.optJSONArray("elements");
        if (encodedElements != null) {
            elements = new ArrayList<>();
            for (int i = 0; i < encodedElements.length(); i++) {
                JSONObject encodedElement = encodedElements.optJSONObject(i);
                if (encodedElement != null) {
                    elements.add(Element.fromJson(encodedElement));
                }
            }
        }
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    public ArrayList<Element> getElements() {
        return elements;
    }

    @Override
    public JSONObject toJson() {

        JSONObject encoded = super.toJson();

        if (layoutType != null) {
            try {
                encoded.put("layoutType", layoutType.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (elements != null) {
            JSONArray encodedElements = new JSONArray();
            for (Element element : elements) {
                encodedElements.put(element.toJson());
            }
            try {
                encoded.put("elements", encodedElements);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return encoded;
    }

    public static class Element {
        private final String imageUrl;
        private final String title;
        private final String subtitle;
        private final ArrayList<BotAction> buttons;
        private final BotAction defaultAction;

        private Element(String imageUrl, String title, String subtitle, ArrayList<BotAction> buttons, BotAction defaultAction) {
            this.imageUrl = imageUrl;
            this.title = title;
            this.subtitle = subtitle;
            this.buttons = buttons;
            this.defaultAction = defaultAction;
        }

        /**
         * Buttons that fail to parse are skipped; the list is empty, never null, when there are
         * none.
         */
        static Element fromJson(JSONObject encoded) {
            ArrayList<BotAction> buttons = new ArrayList<>();
            JSONArray encodedButtons = encoded.optJSONArray("buttons");
            if (encodedButtons != null) {
                for (int i = 0; i < encodedButtons.length(); i++) {
                    BotAction button = BotAction.UiStyleValues.fromJson(encodedButtons.optJSONObject(i));
                    if (button != null) {
                        buttons.add(button);
                    }
                }
            }
            BotAction defaultAction = BotAction.UiStyleValues.fromJson(encoded.optJSONObject("defaultAction"));
            return new Element(encoded.optString("imageUrl"), encoded.optString("title"),
                    encoded.optString("subtitle"), buttons, defaultAction);
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public ArrayList<BotAction> getButtons() {
            return buttons;
        }

        public BotAction getDefaultAction() {
            return defaultAction;
        }

        JSONObject toJson() {
            JSONObject encoded = new JSONObject();
            try {
                encoded.put("imageUrl", imageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encoded.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encoded.put("subtitle", subtitle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray encodedButtons = new JSONArray();
            for (BotAction button : buttons) {
                encodedButtons.put(button.toJson());
            }
            try {
                encoded.put("buttons", encodedButtons);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (defaultAction != null) {
                try {
                    encoded.put("defaultAction", defaultAction.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return encoded;
        }
    }
}
