package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Property keys for users. The JSON keys use a "Property_" prefix, unlike the "PROPERTY_" prefix
 * in the group and network configs.
 */
public class UserConfig extends ConfigBase {
    @JsonKey(value = "Property_blockAppAccess")
    public static final String BLOCK_APP_ACCESS_PROPERTY = "blockAppAccess";
    @JsonKey(value = "Property_blockCreateGroup")
    public static final String BLOCK_CREATE_GROUP_PROPERTY = "blockCreateGroup";
    @JsonKey(value = "Property_blockPasswordChangeByHimself")
    public static final String BLOCK_PASSWORD_CHANGE_BY_HIMSELF_PROPERTY = "blockPasswordChangeByHimself";
    @JsonKey(value = "Property_blockReplyToBroadcaster")
    public static final String BLOCK_REPLY_TO_BROADCASTER_PROPERTY = "blockReplyToBroadcaster";
    @JsonKey(value = "Property_blockUserProfileUpdateByHimselfExcludeCustomFields")
    public static final String BLOCK_USER_PROFILE_UPDATE_EXCLUDE_CUSTOM_FIELDS_PROPERTY = "blockUserProfileUpdateByHimselfExcludeCustomFields";
    @JsonKey(value = "Property_blockUserProfileUpdateByHimselfExcludeDisplayName")
    public static final String BLOCK_USER_PROFILE_UPDATE_EXCLUDE_DISPLAY_NAME_PROPERTY = "blockUserProfileUpdateByHimselfExcludeDisplayName";
    @JsonKey(value = "Property_blockUserProfileUpdateByHimselfExcludeProfilePic")
    public static final String BLOCK_USER_PROFILE_UPDATE_EXCLUDE_PROFILE_PIC_PROPERTY = "blockUserProfileUpdateByHimselfExcludeProfilePic";
    @JsonKey(value = "Property_blockUserProfileUpdateByHimself")
    public static final String BLOCK_USER_PROFILE_UPDATE_PROPERTY = "blockUserProfileUpdateByHimself";
    @JsonKey(value = "Property_disallowSavePhotoToLocal")
    public static final String DISALLOW_SAVE_PHOTO_TO_LOCAL_PROPERTY = "disallowSavePhotoToLocal";
    @JsonKey(value = "Property_quickMenu")
    public static final String QUICK_MENU_PROPERTY = "quickMenu";
    @JsonKey(value = "Property_showPhotoWithWatermark")
    public static final String SHOW_PHOTO_WITH_WATERMARK_PROPERTY = "showPhotoWithWatermark";

    public UserConfig() {
    }

    /**
     * Adds all eleven user property keys, in a fixed order, to the caller's list, which the base
     * class also keeps. Reusing a list gives duplicates.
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
