/*
 * Holds the current user's profile: ids, names, avatar, permission level, two string maps, push
 * settings and a password-change flag. UserSyncManager stores this object per account in user.json
 * and reads it back for incremental sync. That sync edits the object through the setters, the live
 * maps and the UserConfigure returned by the getters, so those must be non-null before such an
 * edit. expandCustomFields fills «name» placeholders from the custom-field map.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 当前用户信息
 * 从api/user/me中来
 */
public class User {
    /**
     * tbId and username have no setters, so they stay as constructed.
     */
    @SerializedName("tbId")
    private int tbId;

    @SerializedName("username")
    private String username;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("avatarUrl")
    private String avatarUrl;

    @SerializedName("permissionType")
    private int permissionType;

    @SerializedName("propertiesMapping")
    private HashMap<String, String> propertiesMapping;

    @SerializedName("customFieldsMapping")
    private HashMap<String, String> customFieldsMapping;

    /**
     * Incremental sync changes this object in place through getUserConfigure rather than replacing
     * it.
     */
    @SerializedName("userConfigure")
    private UserConfigure userConfigure;

    @SerializedName("requireUpdatePassword")
    private boolean requireUpdatePassword;

    public User(int tbId, String username, String displayName, String avatarUrl, int permissionType, HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping, UserConfigure userConfigure, boolean requireUpdatePassword) {
        this.tbId = tbId;
        this.username = username;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.permissionType = permissionType;
        this.propertiesMapping = propertiesMapping;
        this.customFieldsMapping = customFieldsMapping;
        this.userConfigure = userConfigure;
        this.requireUpdatePassword = requireUpdatePassword;
    }

    public int getTbId() {
        return tbId;
    }

    public String getUsername() {
        return username;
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

    public int getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(int permissionType) {
        this.permissionType = permissionType;
    }

    public HashMap<String, String> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    public void setCustomFieldsMapping(HashMap<String, String> customFieldsMapping) {
        this.customFieldsMapping = customFieldsMapping;
    }

    public HashMap<String, String> getPropertiesMapping() {
        return propertiesMapping;
    }

    public void setPropertiesMapping(HashMap<String, String> propertiesMapping) {
        this.propertiesMapping = propertiesMapping;
    }

    public UserConfigure getUserConfigure() {
        return userConfigure;
    }

    public void setUserConfigure(UserConfigure userConfigure) {
        this.userConfigure = userConfigure;
    }

    public boolean isRequireUpdatePassword() {
        return requireUpdatePassword;
    }

    public void setRequireUpdatePassword(boolean requireUpdatePassword) {
        this.requireUpdatePassword = requireUpdatePassword;
    }

    /**
     * Same replacement as Contact.expandCustomFields, reading this user's custom-field map.
     * Duplicate placeholders work because each match replaces the first remaining copy: with
     * {a=1}, "«a»«a»" becomes "1«a»" after the first match and "11" after the second. A
     * placeholder spanning a line break is not matched, since the dot does not match newlines.
     */
    public String expandCustomFields(String str) {
        if (TextUtils.isEmpty(str)) return null;

        Pattern p = Pattern.compile("\u00ab" + ".*?" + "\u00bb");
        Matcher m = p.matcher(str);
        boolean statArr = false, statObt = false;
        while (m.find()) {
            if (!statArr) statArr = true;

            String key = m.group(0).replace("\u00ab", "").replace("\u00bb", "");

            // Runs once per placeholder, so a null map throws here only when the text contains at
            // least one placeholder.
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
}
