/*
 * User-level configuration built on ConfigBase. It names property strings that restrict what a
 * user can do, such as blocking app access, group creation, password or profile changes, and
 * saving photos. The four-argument constructor appends all eleven of these names to the given
 * properties list. They go in a fixed order, starting with showPhotoWithWatermark and ending with
 * quickMenu.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;

public class UserConfig extends ConfigBase {
    /**
     * Each value below is one of the eleven names the four-argument constructor appends to
     * properties.
     */
    @SerializedName("Property_blockAppAccess")
    public static final String BLOCK_APP_ACCESS_PROPERTY = "blockAppAccess";
    @SerializedName("Property_blockCreateGroup")
    public static final String BLOCK_CREATE_GROUP_PROPERTY = "blockCreateGroup";
    @SerializedName("Property_blockPasswordChangeByHimself")
    public static final String BLOCK_PASSWORD_CHANGE_BY_HIMSELF_PROPERTY = "blockPasswordChangeByHimself";
    @SerializedName("Property_blockReplyToBroadcaster")
    public static final String BLOCK_REPLY_TO_BROADCASTER_PROPERTY = "blockReplyToBroadcaster";
    /**
     * Stored as separate property strings beside the plain blockUserProfileUpdateByHimself name.
     */
    @SerializedName("Property_blockUserProfileUpdateByHimselfExcludeCustomFields")
    public static final String BLOCK_USER_PROFILE_UPDATE_EXCLUDE_CUSTOM_FIELDS_PROPERTY = "blockUserProfileUpdateByHimselfExcludeCustomFields";
    @SerializedName("Property_blockUserProfileUpdateByHimselfExcludeDisplayName")
    public static final String BLOCK_USER_PROFILE_UPDATE_EXCLUDE_DISPLAY_NAME_PROPERTY = "blockUserProfileUpdateByHimselfExcludeDisplayName";
    @SerializedName("Property_blockUserProfileUpdateByHimselfExcludeProfilePic")
    public static final String BLOCK_USER_PROFILE_UPDATE_EXCLUDE_PROFILE_PIC_PROPERTY = "blockUserProfileUpdateByHimselfExcludeProfilePic";
    @SerializedName("Property_blockUserProfileUpdateByHimself")
    public static final String BLOCK_USER_PROFILE_UPDATE_PROPERTY = "blockUserProfileUpdateByHimself";
    @SerializedName("Property_disallowSavePhotoToLocal")
    public static final String DISALLOW_SAVE_PHOTO_TO_LOCAL_PROPERTY = "disallowSavePhotoToLocal";
    @SerializedName("Property_quickMenu")
    public static final String QUICK_MENU_PROPERTY = "quickMenu";
    @SerializedName("Property_showPhotoWithWatermark")
    public static final String SHOW_PHOTO_WITH_WATERMARK_PROPERTY = "showPhotoWithWatermark";

    /**
     * Leaves properties empty; only the four-argument constructor adds the names.
     */
    public UserConfig() {
    }

    /**
     * Adds to the caller's list in place after super stores it, so the stored properties and the
     * caller's list are the same object with eleven more entries. A list that already holds these
     * names ends up with duplicates, and a null list throws NullPointerException.
     */
    public UserConfig(HashMap<Integer, PermissionRole> hashMap, HashMap<String, ArrayList<Integer>> hashMap2, HashMap<String, CustomField> hashMap3, ArrayList<String> arrayList) {
        super(hashMap, hashMap2, hashMap3, arrayList);
        arrayList.add("showPhotoWithWatermark");
        arrayList.add("disallowSavePhotoToLocal");
        arrayList.add("blockUserProfileUpdateByHimself");
        arrayList.add("blockUserProfileUpdateByHimselfExcludeProfilePic");
        arrayList.add("blockUserProfileUpdateByHimselfExcludeDisplayName");
        arrayList.add("blockUserProfileUpdateByHimselfExcludeCustomFields");
        arrayList.add("blockPasswordChangeByHimself");
        arrayList.add("blockReplyToBroadcaster");
        arrayList.add("blockCreateGroup");
        arrayList.add("blockAppAccess");
        arrayList.add("quickMenu");
    }
}
