/*
 * A permission role with a name, a description and a numeric id, the value type of ConfigBase's
 * role map. fromJson builds one from an org.json object.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import org.json.JSONObject;

public class PermissionRole {
    @SerializedName("description")
    private String description;
    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    private String name;

    public PermissionRole(String str, String str2, int i) {
        this.name = str;
        this.description = str2;
        this.id = i;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Null input gives null. A missing name or description becomes an empty string, and a missing
     * or non-numeric id becomes 0.
     */
    public static PermissionRole fromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        String optString = jSONObject.optString("name");
        String optString2 = jSONObject.optString("description");
        return new PermissionRole(optString, optString2, jSONObject.optInt("id"));
    }
}
