/*
 * Models a network keyed as "N_" plus its tbId, holding a name, avatar URL, two string maps and an
 * integer-to-integer members map; networks sort by name through Comparable.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.HashMap;

public class Network extends Entity implements Comparable {

    @SerializedName("name")
    private String name;

    @SerializedName("avatarUrl")
    private String avatarUrl;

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

    public static String keyOf(int tbId) {
        // Refers to the nested EntityType inherited from Entity, the same enum the other
        // subclasses use; tbId 3 gives "N_3".
        return EntityType.Network.toString().charAt(0) + "_" + tbId;
    }

    public Network(int tbId, String name, String avatarUrl, HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping, HashMap<Integer, Integer> membersList) {
        super(tbId);
        this.name = name;
        this.avatarUrl = avatarUrl;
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
    public int compareByName(Network o) {
        return name.compareTo(o.name);
    }

    @Override
    public int compareTo(Object o) {
        // The cast makes compareTo throw ClassCastException for any argument that is not a
        // Network.
        Network o1 = (Network) o;
        return compareByName(o1);
    }
}
