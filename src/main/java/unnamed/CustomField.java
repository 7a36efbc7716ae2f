package unnamed;

/**
 * Describes one custom field. type takes one of the TYPE_ constants below.
 */
public class CustomField{
    @bsm(a = "FIELD_TEXT")
    public static final String TYPE_TEXT = "FIELD_TEXT";
    @bsm(a = "FIELD_LONGTEXT")
    public static final String TYPE_LONGTEXT = "FIELD_LONGTEXT";
    @bsm(a = "FIELD_URL")
    public static final String TYPE_URL = "FIELD_URL";
    @bsm(a = "FIELD_PHONE")
    public static final String TYPE_PHONE = "FIELD_PHONE";
    @bsm(a = "FIELD_EMAIL")
    public static final String TYPE_EMAIL = "FIELD_EMAIL";
    @bsm(a = "FIELD_ADDRESS")
    public static final String TYPE_ADDRESS = "FIELD_ADDRESS";
    @bsm(a = "FIELD_ANNIVERSARY")
    public static final String TYPE_ANNIVERSARY = "FIELD_ANNIVERSARY";
    @bsm(a = "FIELD_DATE")
    public static final String TYPE_DATE = "FIELD_DATE";

    @bsm(a = "id")
    private String id;

    @bsm(a = "name")
    private String name;

    @bsm(a = "type")
    private String type;

    @bsm(a = "isProtected")
    private boolean isProtected;

    @bsm(a = "value")
    private String value;

    /**
     * This constructor leaves isProtected false and value null.
     */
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
