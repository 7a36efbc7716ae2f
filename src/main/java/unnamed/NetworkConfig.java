/*
 * Network-level configuration built on ConfigBase. It names permission strings for user
 * management, group creation, messaging and visibility, which callers check through
 * isPermissionGranted. It also names property strings such as the company and guest network flags.
 * The four-argument constructor appends the logo and user property names to the list it receives.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;

public class NetworkConfig extends ConfigBase {
    @SerializedName("manageUsers")
    public static final String MANAGE_USERS_PERMISSION = "MANAGE_USERS";
    @SerializedName("hideInfo")
    public static final String HIDE_INFO_PERMISSION = "HIDE_INFO";
    @SerializedName("viewAllInfo")
    public static final String VIEW_ALL_PERMISSION = "VIEW ALL";
    @SerializedName("isCompanyNetwork")
    public static final String IS_COMPANY_NETWORK_PROPERTY = "isCompanyNetwork";
    @SerializedName("isGuestNetwork")
    public static final String IS_GUEST_NETWORK_PROPERTY = "isGuestNetwork";
    @SerializedName("createGroup")
    public static final String CREATE_GROUP_PERMISSION = "CREATE_GROUP";
    @SerializedName("allowIncomingMsg")
    public static final String ALLOW_INCOMING_MSG_PERMISSION = "ALLOW_INCOMING_MSG";
    @SerializedName("privateMessage")
    public static final String SEND_PRIVATE_MSG_PERMISSION = "SEND_PRIVATE_MSG";
    @SerializedName("PROPERTY_logo")
    public static final String LOGO_PROPERTY = "logo";
    @SerializedName("PROPERTY_user")
    public static final String USER_PROPERTY = "user";

    /**
     * Starts with empty collections and no property names.
     */
    public NetworkConfig() {
    }

    /**
     * Changes the caller's list after super stores it, so the stored properties end with "logo"
     * and "user". A reused list gets both names again, and a null list throws
     * NullPointerException.
     */
    public NetworkConfig(HashMap<Integer, PermissionRole> hashMap, HashMap<String, ArrayList<Integer>> hashMap2, HashMap<String, CustomField> hashMap3, ArrayList<String> arrayList) {
        super(hashMap, hashMap2, hashMap3, arrayList);
        arrayList.add("logo");
        arrayList.add("user");
    }
}
