package unnamed;

import org.json.JSONObject;

/**
 * What a workflow request refers to ("ref"): an id and the name shown before its status.
 */
public class Reference {
    private final String id;
    private final String name;

    public Reference(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null only for null input.
     */
    public static Reference fromJson(JSONObject data) {
        if (data == null) {
            return null;
        }
        return new Reference(data.optString("id"), data.optString("name"));
    }
}
