/*
 * Models a group keyed as "G_" plus its tbId, with a name, avatar URL, deleted flag, two string
 * maps and an integer-to-integer members map. Groups sort by name through Comparable; name, avatar
 * and the deleted flag have setters, while tbId and the map references stay as constructed.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.HashMap;

public class Group extends Entity implements Comparable {

    @SerializedName("name")
    private String name;

    @SerializedName("avatarUrl")
    private String avatarUrl;

    @SerializedName("isDeleted")
    private boolean isDeleted;

    @SerializedName("propertiesMapping")
    private HashMap<String, String> propertiesMapping;

    @SerializedName("customFieldsMapping")
    private HashMap<String, String> customFieldsMapping;

    @SerializedName("membersList")
    private HashMap<Integer, Integer> membersList;

    @Override
    public String getKey() {
        return keyOf(tbId);
    }

    /**
     * tbId 7 yields "G_7"; the leading letter differs from Contact's C and Network's N, so keys
     * from the three types do not collide for the same tbId.
     */
    public static String keyOf(int tbId) {
        return Entity.EntityType.Group.toString().charAt(0) + "_" + tbId;
    }

    public Group(int tbId, String name, String avatarUrl, boolean isDeleted, HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping, HashMap<Integer, Integer> membersList) {
        super(tbId);
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.isDeleted = isDeleted;
        this.propertiesMapping = propertiesMapping;
        this.customFieldsMapping = customFieldsMapping;
        this.membersList = membersList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public HashMap<String, String> getPropertiesMapping() {
        return propertiesMapping;
    }

    public HashMap<String, String> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    public HashMap<Integer, Integer> getMembersList() {
        return membersList;
    }

    // 按照name排序
    public int compareByName(Group o) {
        return name.compareTo(o.name);
    }

    @Override
    public int compareTo(Object o) {
        // The cast makes compareTo throw ClassCastException for any argument that is not a Group.
        Group o1 = (Group) o;
        return compareByName(o1);
    }
}
