/*
 * Turns JSON responses from the server into the app's model objects: a connection profile, a user
 * profile, terms versions, a latest-version notice, landing items, a device list, organization
 * details, and lists of work requests, transactions and remote records. Each public static method
 * takes the whole response and returns null when it is null. Otherwise it reads the "data" member,
 * which is an object for most methods and an array for the device, work-request, transaction and
 * record lists. A missing object gives null from the single-object parsers and an empty list from
 * the list parsers. The methods share no state and can be called in any order.
 */
package unnamed;

import android.text.TextUtils;

import com.allara.teamwork.ui.landing.LandingItem;
import com.allara.teamwork.ui.module.organization.SchoolInfo;
import com.allara.teamwork.ui.setting.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseParser2 extends BaseEntity {
    /**
     * Builds the profile used to open a session after login, or returns null when data is absent.
     * The user id comes from data.user.tbId. It is -1 when there is no user object, and 0 when the
     * object exists without tbId, because optInt defaults to 0. Which organization credentials are
     * kept depends on the concrete LoginRequest subtype, as the branches below show.
     */
    public static ConnectionProfile parseConnectionConfig(LoginRequest loginRequest, JSONObject json) {
        if (json == null) {
            return null;
        }

        ConnectionProfile connectionProfile = null;
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            JSONObject userObj = dataObj.optJSONObject("user");
            int userId = -1;
            if (userObj != null) {
                userId = userObj.optInt("tbId");
            }

            String applicationKey = dataObj.optString("appKey");
            String accessTokenKey = dataObj.optString("token");
            AccessToken accessToken = new AccessToken(userId, accessTokenKey);
            // Stamps the new token with the current wall-clock time in milliseconds, so the
            // token's age is counted from the moment this response was parsed.
            long refreshTime = (new Date()).getTime();
            accessToken.setLastRefreshTime(refreshTime);

            String organizationId = null;
            String organizationUserName = null;
            String organizationUserPW = null;
            String organizationUserAuth = null;
            // For a password login, the server's authToken is preferred. The entered username and
            // password are copied only when the server sent no authToken, so this branch never
            // stores a non-empty authToken together with the password.
            if (loginRequest instanceof PasswordLogin) {
                PasswordLogin passwordLogin = (PasswordLogin) loginRequest;
                organizationId = (String) loginRequest.getParam("comID");
                organizationUserAuth = dataObj.optString("authToken");
                if (TextUtils.isEmpty(organizationUserAuth)) {
                    organizationUserName = passwordLogin.getUsername();
                    organizationUserPW = passwordLogin.getPassword();
                }
            } else if (loginRequest instanceof TokenLogin) {
                organizationUserAuth = dataObj.optString("authToken");
                if (TextUtils.isEmpty(organizationUserAuth)) {
                    TokenLogin tokenLogin = (TokenLogin) loginRequest;
                    organizationUserAuth = tokenLogin.getToken();
                }

                organizationId = (String) loginRequest.getParam("comID");
            } else if (loginRequest instanceof GuestConnectionParams) {
                organizationUserAuth = dataObj.optString("authToken");
                organizationId = (String) loginRequest.getParam("comID");
            }

            String host = dataObj.optString("host");
            boolean ssl = dataObj.optBoolean("sslEnabled");
            // Each connectionList entry becomes a LabeledPosition, with the ip as label, the tcp
            // port as rank and the udp port as position. For example, {"tcp":443,"udp":5000} gives
            // rank 443 and position 5000. Entries that are not objects are skipped, and a missing
            // port reads as 0.
            ArrayList<LabeledPosition> socketAddresses = new ArrayList();
            JSONArray connectionListObj = dataObj.optJSONArray("connectionList");
            if (connectionListObj != null && connectionListObj.length() > 0) {
                for(int i = 0; i < connectionListObj.length(); ++i) {
                    JSONObject addressObj = connectionListObj.optJSONObject(i);
                    if (addressObj != null) {
                        String ip = addressObj.optString("ip");
                        int tcp = addressObj.optInt("tcp");
                        int udp = addressObj.optInt("udp");
                        LabeledPosition labeledPosition = new LabeledPosition();
                        labeledPosition.label = ip;
                        labeledPosition.rank = tcp;
                        labeledPosition.position = udp;
                        socketAddresses.add(labeledPosition);
                    }
                }
            }

            // The profile is created whenever data exists, even if the connection list is empty or
            // host is missing. In that case host is the empty string from optString.
            connectionProfile = new ConnectionProfile(userId, applicationKey, organizationId, accessToken, organizationUserName, organizationUserPW, organizationUserAuth, host, ssl, socketAddresses);
        }

        return connectionProfile;
    }

    /**
     * Builds the User from data.user and returns null when either level is missing. The properties
     * and customFields maps copy every key, with each value converted by optString, so numbers or
     * nested objects arrive as their string form.
     */
    public static User parseUserProfile(JSONObject json) {
        if (json == null) {
            return null;
        }

        User user = null;
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            JSONObject userObj = dataObj.optJSONObject("user");
            if(userObj !=null){
                int tbId = userObj.optInt("tbId");
                String username = userObj.optString("username");
                String displayName = userObj.optString("displayName");
                String avatarUrl = userObj.optString("profilePic");
                int userPermissionsType = userObj.optInt("permission");
                HashMap<String, String> properties = new HashMap();
                JSONObject propertiesObj = userObj.optJSONObject("properties");
                if (propertiesObj != null) {
                    Iterator iterator = propertiesObj.keys();
                    while(iterator.hasNext()){
                        String key = String.valueOf(iterator.next());
                        properties.put(key, propertiesObj.optString(key));
                    }
                }

                HashMap<String, String> customFields = new HashMap();
                JSONObject customFieldsObj = userObj.optJSONObject("customFields");
                if (customFieldsObj != null) {
                    Iterator iterator = customFieldsObj.keys();
                    while(iterator.hasNext()){
                        String key = String.valueOf(iterator.next());
                        customFields.put(key, customFieldsObj.optString(key));
                    }
                }

                // Without a configure object, a default UserConfigure is built, so every User
                // created here has a non-null configure.
                UserConfigure userConfigure = null;
                JSONObject configureObj = userObj.optJSONObject("configure");
                if (configureObj != null) {
                    String pushDisableStr = configureObj.optString("PUSH_DISABLE");
                    boolean pushDisable = false;
                    // Only a case-insensitive "true" enables the flag. Any other text, or a
                    // missing key, leaves it false. PUSH_TEXT_PREVIEW below follows the same rule.
                    if (!TextUtils.isEmpty(pushDisableStr)) {
                        pushDisable = pushDisableStr.equalsIgnoreCase("true");
                    }

                    String pushSound = configureObj.optString("PUSH_SOUND");
                    String pushTextPreviewStr = configureObj.optString("PUSH_TEXT_PREVIEW");
                    boolean pushTextPreview = false;
                    if (!TextUtils.isEmpty(pushTextPreviewStr)) {
                        pushTextPreview = pushTextPreviewStr.equalsIgnoreCase("true");
                    }

                    // PUSH_DISABLE_GROUP maps chat ids (the keys) to start times (the values, held
                    // as strings). For example, {"42":"1000"} gives 42 mapped to 1000L.
                    HashMap<Integer, Long> groups = new HashMap();
                    JSONObject groupsObj = configureObj.optJSONObject("PUSH_DISABLE_GROUP");
                    if (groupsObj != null) {
                        Iterator iterator = groupsObj.keys();

                        while(iterator.hasNext()) {
                            String key = (String)iterator.next();

                            // A key or value that is not numeric throws inside this try. The entry
                            // is logged and skipped, so one bad entry does not lose the remaining
                            // ones.
                            try {
                                int pushDisableChatId = Integer.parseInt(key);
                                long pushDisableStartTime = Long.parseLong(groupsObj.optString(key));
                                groups.put(pushDisableChatId, pushDisableStartTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    userConfigure = new UserConfigure(pushDisable, pushSound, pushTextPreview, groups);
                } else {
                    userConfigure = new UserConfigure();
                }

                // optBoolean accepts a JSON boolean or the strings "true" and "false". Anything
                // else, or a missing key, gives false.
                boolean requireUpdatePassword = userObj.optBoolean("requireUpdatePwd");
                user = new User(tbId, username, displayName, avatarUrl, userPermissionsType, properties, customFields, userConfigure, requireUpdatePassword);
            }
        }

        return user;
    }

    /**
     * Reads data.tnc. The version string goes through Double.parseDouble, so "2.1" becomes 2.1. A
     * version that is not numeric makes this method throw NumberFormatException instead of
     * returning null.
     */
    public static VersionInfo parseTnc(JSONObject json) {
        if (json == null) {
            return null;
        }

        VersionInfo termsInfo = null;
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            JSONObject tncObj = dataObj.optJSONObject("tnc");
            if (tncObj != null) {
                String tncUrl = tncObj.optString("url");
                String tncVersion = tncObj.optString("version");
                termsInfo = new VersionInfo(tncUrl, Double.parseDouble(tncVersion));
            }
        }

        return termsInfo;
    }

    /**
     * Has the same shape and version parsing as parseTnc, but reads
     * data.termsAndConditions.default. Only the "default" entry is used; other keys under
     * termsAndConditions are ignored.
     */
    public static VersionInfo parseTermsAndConditions(JSONObject json) {
        if (json == null) {
            return null;
        }

        VersionInfo termsInfo = null;
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            JSONObject tncsObj = dataObj.optJSONObject("termsAndConditions");
            if (tncsObj != null) {
                JSONObject tncObj = tncsObj.optJSONObject("default");
                if (tncObj != null) {
                    String tncUrl = tncObj.optString("url");
                    String tncVersion = tncObj.optString("version");
                    termsInfo = new VersionInfo(tncUrl, Double.parseDouble(tncVersion));
                }
            }
        }

        return termsInfo;
    }

    /**
     * Reads the version the user has accepted, from data.user.acceptedTnc.default. Returns null if
     * any level of that path is missing. The version is converted with Double.parseDouble, as in
     * parseTnc.
     */
    public static VersionInfo parseAcceptedTnc(JSONObject json) {
        if (json == null) {
            return null;
        }

        VersionInfo versionInfo = null;
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            JSONObject userObj = dataObj.optJSONObject("user");
            if (userObj != null) {
                JSONObject acceptedTnc = userObj.optJSONObject("acceptedTnc");
                if (acceptedTnc != null) {
                    JSONObject tncObj = acceptedTnc.optJSONObject("default");
                    if (tncObj != null) {
                        String tncUrl = tncObj.optString("url");
                        String tncVersion = tncObj.optString("version");
                        versionInfo = new VersionInfo(tncUrl, Double.parseDouble(tncVersion));
                    }
                }
            }
        }

        return versionInfo;
    }

    /**
     * Strings missing from latestVersion become empty strings through optString. The object is
     * therefore built whenever latestVersion exists, even if only some of its fields are present.
     */
    public static LatestVersionInfo parseLatestVersion(JSONObject json) {
        if (json == null) {
            return null;
        }

        LatestVersionInfo versionInfo = null;
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            JSONObject latestVersionObj = dataObj.optJSONObject("latestVersion");
            if (latestVersionObj != null) {
                String version = latestVersionObj.optString("version");
                String downloadLink = latestVersionObj.optString("downloadLink");
                String releaseMessage = latestVersionObj.optString("releaseMessage");
                versionInfo = new LatestVersionInfo(version, downloadLink, releaseMessage);
            }
        }

        return versionInfo;
    }

    /**
     * Returns an empty list, not null, when data or its list array is missing. Each entry's code
     * becomes the item key.
     */
    public static ArrayList<LandingItem> parseLandingItems(JSONObject json) {
        if (json == null) {
            return null;
        }

        ArrayList<LandingItem> items = new ArrayList();
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            JSONArray itemsArray = dataObj.optJSONArray("list");
            if (itemsArray != null && itemsArray.length() > 0) {
                for(int i = 0; i < itemsArray.length(); ++i) {
                    JSONObject item = itemsArray.optJSONObject(i);
                    if (item != null) {
                        String key = item.optString("code");
                        HashMap<String, String> nameMap = new HashMap();
                        JSONObject nameObj = item.optJSONObject("name");
                        // A missing name object is replaced by an empty one, so the item still
                        // gets built, with an empty language-to-label map.
                        if (nameObj == null) {
                            nameObj = new JSONObject();
                        }
                        Iterator ii = nameObj.keys();

                        while(ii.hasNext()) {
                            String lang = (String)ii.next();
                            String name = nameObj.optString(lang);
                            if (lang != null && name != null) {
                                nameMap.put(lang, name);
                            }
                        }

                        // The value read from "type" is passed as the third constructor argument
                        // and the value from "join" as the fourth. optDouble yields NaN when
                        // either field is absent or not numeric.
                        double joinStatus = item.optDouble("type");
                        double authStatus = item.optDouble("join");
                        items.add(new LandingItem(key, nameMap, joinStatus, authStatus));
                    }
                }
            }
        }

        return items;
    }

    /**
     * Here data is read as an array, not an object. Each object element becomes a DeviceInfo, and
     * elements that are not objects are skipped.
     */
    public static ArrayList<DeviceInfo> parseDeviceList(JSONObject json) {
        if (json == null) {
            return null;
        }

        ArrayList<DeviceInfo> deviceList = new ArrayList();
        JSONArray dataArray = json.optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            for(int i = 0; i < dataArray.length(); ++i) {
                JSONObject deviceObj = dataArray.optJSONObject(i);
                if (deviceObj != null) {
                    int deviceId = deviceObj.optInt("id");
                    String deviceName = deviceObj.optString("name");
                    String deviceModel = deviceObj.optString("deviceModel");
                    String udId = deviceObj.optString("udId");
                    long createDate = deviceObj.optLong("createDate");
                    long lastActivity = deviceObj.optLong("lastActivity");
                    String clientType = deviceObj.optString("clientType");
                    int clientTypeInt = deviceObj.optInt("clientTypeInt");
                    String os = deviceObj.optString("os");
                    String version = deviceObj.optString("version");
                    String appVersion = deviceObj.optString("appVersion");
                    String lang = deviceObj.optString("lang");
                    // When absent, numbers default to 0, strings to empty, and these four flags to
                    // false.
                    boolean online = deviceObj.optBoolean("online", false);
                    boolean authorized = deviceObj.optBoolean("authorized", false);
                    boolean block = deviceObj.optBoolean("block", false);
                    boolean wiped = deviceObj.optBoolean("wiped", false);
                    deviceList.add(new DeviceInfo(deviceId, deviceName, deviceModel, udId, createDate, lastActivity, clientType, clientTypeInt, os, version, appVersion, lang, online, authorized, block, wiped));
                }
            }
        }

        return deviceList;
    }

    /**
     * Returns null when data is absent. Otherwise the school's name and address become localized
     * maps. Each object in pages becomes a SchoolUnit holding its image, localized name and
     * localized URL. A response without pages still yields a SchoolInfo with an empty unit list.
     */
    public static SchoolInfo parseOrganization(JSONObject json) {
        if (json == null) {
            return null;
        }

        SchoolInfo schoolInformation = null;
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            String logoUrl = dataObj.optString("schoolLogo");
            String photoUrl = dataObj.optString("topBannerImg");
            HashMap<String, String> name = parseLocalizedMap(dataObj.optJSONObject("name"));
            HashMap<String, String> address = parseLocalizedMap(dataObj.optJSONObject("address"));
            ArrayList<SchoolInfo.SchoolUnit> schoolUnits = new ArrayList();
            JSONArray unitsArray = dataObj.optJSONArray("pages");
            if (unitsArray != null && unitsArray.length() > 0) {
                for(int i = 0; i < unitsArray.length(); ++i) {
                    JSONObject unitObj = unitsArray.optJSONObject(i);
                    if (unitObj != null) {
                        String logoUrlx = unitObj.optString("img");
                        HashMap<String, String> unitName = parseLocalizedMap(unitObj.optJSONObject("name"));
                        HashMap<String, String> url = parseLocalizedMap(unitObj.optJSONObject("URL"));
                        schoolUnits.add(new SchoolInfo.SchoolUnit(logoUrlx, unitName, url));
                    }
                }
            }

            schoolInformation = new SchoolInfo(logoUrl, photoUrl, name, address, schoolUnits);
        }

        return schoolInformation;
    }

    /**
     * Copies the "en", "sc" and "tc" entries into a new map keyed by those three codes; other
     * language keys are ignored. A null object gives an empty map, so callers never receive null.
     */
    private static HashMap<String, String> parseLocalizedMap(JSONObject json) {
        if (json == null) {
            return new HashMap();
        }

        HashMap<String, String> map = new HashMap();
        if (json.optString("en") != null) {
            map.put("en", json.optString("en"));
        }

        if (json.optString("sc") != null) {
            map.put("sc", json.optString("sc"));
        }

        if (json.optString("tc") != null) {
            map.put("tc", json.optString("tc"));
        }

        return map;
    }

    /**
     * Passes each array element to WorkRequest.fromJson and keeps only the non-null results, so
     * the list can be shorter than the array.
     */
    public static ArrayList<WorkRequest> parseRemoteItems(JSONObject json) {
        if (json == null) {
            return null;
        }

        ArrayList<WorkRequest> workRequestList = new ArrayList();
        JSONArray dataArray = json.optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            for(int i = 0; i < dataArray.length(); ++i) {
                JSONObject json2 = dataArray.optJSONObject(i);
                WorkRequest call = WorkRequest.fromJson(json2);
                if (call != null) {
                    workRequestList.add(call);
                }
            }
        }

        return workRequestList;
    }

    public static ArrayList<TransactionHistory> parseTransactions(JSONObject json) {
        if (json == null) {
            return null;
        }

        ArrayList<TransactionHistory> transactionHistories = new ArrayList();
        JSONArray dataArray = json.optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            for(int i = 0; i < dataArray.length(); ++i) {
                JSONObject json1 = dataArray.optJSONObject(i);

                TransactionHistory trans;
                // transactionType selects the parser: 1 for payment, 2 for refund, 3 for top-up
                // and 4 for withdrawal. Any other value gives null, including 0 when the field is
                // absent, and that entry is dropped. For example, types [1, 5, 3] yield two
                // entries.
                switch(json1.optInt("transactionType")) {
                    case 1:
                        trans = PaymentHistory.Companion.fromJson(json1);
                        break;
                    case 2:
                        trans = RefundHistory.Companion.fromJSON(json1);
                        break;
                    case 3:
                        trans = TopUpHistory.Companion.fromJSON(json1);
                        break;
                    case 4:
                        trans = WithdrawHistory.Companion.fromJSON(json1);
                        break;
                    default:
                        trans = null;
                }

                if (trans != null) {
                    transactionHistories.add(trans);
                }
            }
        }

        return transactionHistories;
    }

    /**
     * Follows the same pattern as parseRemoteItems, using RemoteRecord.CREATOR.fromJson and
     * skipping null results.
     */
    public static ArrayList<RemoteRecord> parseRemoteRecords(JSONObject json) {
        if (json == null) {
            return null;
        }

        ArrayList<RemoteRecord> callRecords = new ArrayList();
        JSONArray dataArray = json.optJSONArray("data");
        if (dataArray != null && dataArray.length() > 0) {
            for(int i = 0; i < dataArray.length(); ++i) {
                JSONObject json2 = dataArray.optJSONObject(i);
                RemoteRecord call = RemoteRecord.CREATOR.fromJson(json2);
                if (call != null) {
                    callRecords.add(call);
                }
            }
        }

        return callRecords;
    }
}
