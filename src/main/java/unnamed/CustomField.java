/*
 * Describes one custom field: an id, a display name, a type string, a protected flag and an
 * optional value. The TYPE_ constants hold the known type strings. The three constructors differ
 * only in how many of isProtected and value they set, and setters let every field change
 * afterwards.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
public class CustomField{
    /**
     * Gson skips static fields by default, so these annotations leave serialized output unchanged;
     * the type field is a plain String, so any text is accepted, not only these values.
     */
    @SerializedName("FIELD_TEXT")
    public static final String TYPE_TEXT = "FIELD_TEXT";
    @SerializedName("FIELD_LONGTEXT")
    public static final String TYPE_LONGTEXT = "FIELD_LONGTEXT";
    @SerializedName("FIELD_URL")
    public static final String TYPE_URL = "FIELD_URL";
    @SerializedName("FIELD_PHONE")
    public static final String TYPE_PHONE = "FIELD_PHONE";
    @SerializedName("FIELD_EMAIL")
    public static final String TYPE_EMAIL = "FIELD_EMAIL";
    @SerializedName("FIELD_ADDRESS")
    public static final String TYPE_ADDRESS = "FIELD_ADDRESS";
    @SerializedName("FIELD_ANNIVERSARY")
    public static final String TYPE_ANNIVERSARY = "FIELD_ANNIVERSARY";
    @SerializedName("FIELD_DATE")
    public static final String TYPE_DATE = "FIELD_DATE";

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    /**
     * The first constructor sets this to false; the other two take it from the caller.
     */
    @SerializedName("isProtected")
    private boolean isProtected;

    /**
     * Left null by the first two constructors; only the five-argument constructor or setValue
     * fills it.
     */
    @SerializedName("value")
    private String value;

    public CustomField(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.isProtected = false;
    }

    public CustomField(String id, String name, String type, boolean isProtected) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.isProtected = isProtected;
    }

    public CustomField(String id, String name, String type, boolean isProtected, String value) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.isProtected = isProtected;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean aProtected) {
        isProtected = aProtected;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
