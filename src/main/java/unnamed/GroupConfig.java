/*
 * Group-level configuration built on ConfigBase. It names the permission strings, such as
 * MANAGE_UPDATE or BLOCK_TEXT, that callers pass to isPermissionGranted, and the property names a
 * group can carry. The four-argument constructor appends five of those property names to the list
 * it receives.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupConfig extends ConfigBase {
    /**
     * Permission names; each must equal a key of the permission-to-roles map for
     * isPermissionGranted to grant it.
     */
    @SerializedName("updateGroup")
    public static final String UPDATE_GROUP_PERMISSION = "MANAGE_UPDATE";
    @SerializedName("hideInfo")
    public static final String HIDE_INFO_PERMISSION = "HIDE_INFO";
    @SerializedName("viewAllInfo")
    public static final String VIEW_ALL_PERMISSION = "VIEW_ALL";
    @SerializedName("blockText")
    public static final String BLOCK_TEXT_PERMISSION = "BLOCK_TEXT";
    @SerializedName("blockVoice")
    public static final String BLOCK_VOICE_PERMISSION = "BLOCK_VOICE";
    @SerializedName("blockImage")
    public static final String BLOCK_IMAGE_PERMISSION = "BLOCK_IMAGE";
    /**
     * Property names. The constructor adds only the five from LOGO_PROPERTY onward; freeToJoin and
     * groupPasswordEnabled are never added here.
     */
    @SerializedName("PROPERTY_freeToJoin")
    public static final String FREE_TO_JOIN_PROPERTY = "freeToJoin";
    @SerializedName("PROPERTY_groupPasswordEnabled")
    public static final String GROUP_PASSWORD_ENABLED_PROPERTY = "groupPasswordEnabled";
    @SerializedName("PROPERTY_logo")
    public static final String LOGO_PROPERTY = "logo";
    @SerializedName("PROPERTY_user")
    public static final String USER_PROPERTY = "user";
    @SerializedName("PROPERTY_groupCreatorId")
    public static final String GROUP_CREATOR_ID_PROPERTY = "groupCreatorID";
    @SerializedName("PROPERTY_groupAdminIDs")
    public static final String GROUP_ADMIN_IDS_PROPERTY = "groupAdminIDs";
    @SerializedName("PROPERTY_allowLeaveGroup")
    public static final String ALLOW_LEAVE_GROUP_PROPERTY = "allowLeaveGroup";

    /**
     * Leaves all four collections empty through ConfigBase's no-argument constructor and adds no
     * property names.
     */
    public GroupConfig() {
    }

    /**
     * Appends to the caller's list in place after super has stored it, so the stored properties
     * gain these five names. A reused list gains them again on each call, and a null list throws
     * NullPointerException.
     */
    public GroupConfig(HashMap<Integer, PermissionRole> hashMap, HashMap<String, ArrayList<Integer>> hashMap2, HashMap<String, CustomField> hashMap3, ArrayList<String> arrayList) {
        super(hashMap, hashMap2, hashMap3, arrayList);
        arrayList.add("logo");
        arrayList.add("user");
        arrayList.add("groupCreatorID");
        arrayList.add("groupAdminIDs");
        arrayList.add("allowLeaveGroup");
    }
}
