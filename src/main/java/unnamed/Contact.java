/*
 * Models a contact keyed as "C_" plus its tbId, carrying a username, display name, avatar URL and
 * two string maps. expandCustomFields fills «name» placeholders in a template from the
 * custom-field map, and contacts sort by display name through Comparable.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Contact extends Entity implements Comparable {

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("avatarUrl")
    private String avatarUrl;

    @SerializedName("username")
    private String username;

    @SerializedName("propertiesMapping")
    private HashMap<String, String> propertiesMapping;

    @SerializedName("customFieldsMapping")
    private HashMap<String, String> customFieldsMapping;

    @Override
    public String getKey() {
        return keyOf(tbId);
    }

    /**
     * Builds the key from the first letter of the enum constant's name, so tbId 42 gives "C_42";
     * the char is joined by string concatenation, not numeric addition, because "_" is a String.
     */
    public static String keyOf(int tbId) {
        return Entity.EntityType.Contact.toString().charAt(0) + "_" + tbId;
    }

    public Contact(int tbId, String username, String displayName, String avatarUrl, HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping) {
        super(tbId);
        this.username = username;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.propertiesMapping = propertiesMapping;
        this.customFieldsMapping = customFieldsMapping;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    /**
     * Finds «...» placeholders with a non-greedy match, so «a»x«b» yields two keys, not one; the
     * matcher keeps scanning the original text while str is rebuilt. Each placeholder becomes its
     * custom-field value, or nothing when the key is missing. Returns null for empty input or when
     * placeholders exist but none resolve; text without placeholders comes back unchanged.
     * Example: with {dept=Sales}, "«dept» / «x»" gives "Sales / ", while "«x»" alone gives null.
     */
    public String expandCustomFields(String str) {
        if (TextUtils.isEmpty(str)) return null;

        Pattern p = Pattern.compile("\u00ab" + ".*?" + "\u00bb");
        Matcher m = p.matcher(str);
        boolean statArr = false, statObt = false;
        while (m.find()) {
            if (!statArr) statArr = true;

            String key = m.group(0).replace("\u00ab", "").replace("\u00bb", "");

            String obtainedValue = getCustomFieldsMapping().get(key);
            if (obtainedValue == null) {
                obtainedValue = "";
            } else {
                if (!statObt) statObt = true;
            }

            str = str.replaceFirst(Pattern.quote("\u00ab" + key + "\u00bb"), Matcher.quoteReplacement(obtainedValue));
        }

        return (statArr && !statObt) ? null : str;
    }

    // 按照displayName排序
    public int compareByDisplayName(Contact o) {
        return displayName.compareTo(o.displayName);
    }

    @Override
    public int compareTo(Object o) {
        // The cast makes compareTo throw ClassCastException for any argument that is not a
        // Contact.
        Contact o1 = (Contact) o;
        return compareByDisplayName(o1);
    }
}
