/*
 * Rebuilds session state from the private SessionData preferences. Each of the three keys holds
 * Base64 text of encrypted JSON, and each loader decodes it, decrypts it with FileEncryptor's
 * master key and parses it, giving null or an empty map on failure. restoreSessions then copies
 * the current connection profile, the current user and the per-account pairs into new objects and
 * hands each to SessionStore, skipping any that fail or carry a non-positive id. The three steps
 * run independently, so a failure in one does not stop the others.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class SessionRestorer {
    public static final int AVATAR_SIZE = 160;

    /**
     * The loaders find nothing if these names differ from the names the data was written under.
     */
    private static final String PREFS_NAME = "SessionData";
    private static final String KEY_SESSION_INFO  = "CURRENT_SESSION_INFO";
    private static final String KEY_CURRENT_USER  = "CURRENT_USER";
    private static final String KEY_ACCOUNTS_LIST = "ACCOUNTS_LIST";

    public static void restoreSessions(Context context) {
        // ConnectionProfile
        ConnectionProfile info = loadSessionInfo(context);
        // null here means there was no stored value, the value could not be decrypted, or its JSON
        // did not parse.
        if (info != null) {
            ConnectionProfile accountInfo = toAccountInfo(info);

            if (accountInfo != null) {
                SessionStore.setCurrentSessionInfo(context, accountInfo);
            }
        }

        // UserProfile
        UserProfile currentUser = loadCurrentUser(context);
        if (currentUser != null) {
            User user = toUserInfo(currentUser);

            if (user != null) {
                SessionStore.setCurrentUser(context, user);
            }
        }

        // list of users
        HashMap<Integer, AccountEntry> userIdAccountInfoHashMap = loadAccountsList(context);
        // loadAccountsList returns an empty map on failure, so the size check skips this step.
        if (userIdAccountInfoHashMap != null && userIdAccountInfoHashMap.size() > 0) {
            // create hashmap, then save to SessionStore
            HashMap<Integer, UserSessionHolder> map = new HashMap<>();

            for (Map.Entry<Integer, AccountEntry> entry : userIdAccountInfoHashMap.entrySet()) {
                Integer tbId = entry.getKey();
                AccountEntry accountEntry = entry.getValue();

                // toSessionPair can return null. The key is still put with a null value, and such
                // keys count toward the size check below.
                UserSessionHolder pair = toSessionPair(accountEntry);
                map.put(tbId, pair);
            }

            if (map.size() > 0) {
                SessionStore.setAccountsMap(context, map);
            }
        }
    }

    /**
     * Builds a fresh AccessToken from the stored token's id and value, or uses null when none is
     * stored.
     */
    private static ConnectionProfile toAccountInfo(ConnectionProfile from) {
        ConnectionProfile to = new ConnectionProfile(from.getTbId(),
                                                                 from.getAppKey(),
                                                                 from.getComId(),
                                                                 from.getAccessToken() != null ? new AccessToken(from.getAccessToken().getTbId(), from.getAccessToken().getToken()) : null,
                                                                 from.getUsername(),
                                                                 from.getPassword(),
                                                                 from.getAuthToken(),
                                                                 from.getHost(),
                                                                 from.isSslEnabled(),
                                                                 from.getConnectionList());

        // A profile whose getTbId is 0 or negative gives null; for example, a stored profile with
        // tbId 0 yields null, so restoreSessions skips setCurrentSessionInfo.
        return to.getTbId() > 0 ? to : null;
    }

    private static User toUserInfo(UserProfile from) {
        User to = new User (from.getUserId(),
                            from.getName(),
                            from.getAvatarUrl(),
                            from.getEmail(),
                            from.getRole(),
                            from.getTemplates(),
                            from.getVariables(),
                            from.getConfig(),
                            from.isEnabled());

        // The same rule applies to the user: a non-positive getTbId on the built User gives null.
        return to.getTbId() > 0 ? to : null;
    }

    private static UserSessionHolder toSessionPair(AccountEntry accountEntry) {
        UserSessionHolder entry = null;

        // Both halves must be present and both must convert. If either conversion returns null,
        // the pair is null.
        if (accountEntry.getUser() != null && accountEntry.getSession() != null) {
            entry = new UserSessionHolder(toUserInfo(accountEntry.getUser()), toAccountInfo(accountEntry.getSession()));
        }

        return (entry != null && entry.getUser() != null && entry.getSessionInfo() != null ? entry : null);
    }

    /**
     * static synchronized makes the three loaders lock the class, so they never run at the same
     * time.
     */
    public static synchronized ConnectionProfile loadSessionInfo(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String readText = sp.getString(KEY_SESSION_INFO, null);
        // isEmpty treats a missing key (null) and an empty string alike.
        if (TextUtils.isEmpty(readText)) {
            return null;
        }

        // Malformed Base64 or a failed decrypt yields null like a parse failure.
        try {
            byte[] decrypted = FileEncryptor.decrypt(Base64.decode(readText, Base64.NO_WRAP), FileEncryptor.getMasterKey(), "Teamwork".getBytes());
            readText = new String(decrypted, "utf-8");
        } catch (Exception err) {
            err.printStackTrace();
            readText = null;
        }
        // A value that decrypts to an empty string is also treated as absent.
        if (TextUtils.isEmpty(readText)) {
            return null;
        }
        ConnectionProfile info;
        try {
            // The parser from StoreHolder.getStore() builds the profile; any parse exception is
            // printed and gives null.
            info = StoreHolder.getStore().fromJson(readText, ConnectionProfile.class);
        } catch (Exception err) {
            err.printStackTrace();
            info = null;
        }
        return info;
    }

    public static synchronized UserProfile loadCurrentUser(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The stored value is a String held as an Object, and each use casts it back.
        Object obj = sp.getString(KEY_CURRENT_USER, null);
        if (TextUtils.isEmpty((String) obj)) {
            return null;
        }

        try {
            byte[] decrypted = FileEncryptor.decrypt(Base64.decode((String) obj, Base64.NO_WRAP), FileEncryptor.getMasterKey(), "Teamwork".getBytes());
            obj = new String(decrypted, "utf-8");
        } catch (Exception err) {
            err.printStackTrace();
            obj = null;
        }

        if (TextUtils.isEmpty((String) obj)) {
            return null;
        }

        UserProfile user;
        try {
            user = StoreHolder.getStore().fromJson((String) obj, UserProfile.class);
        } catch (Exception err) {
            err.printStackTrace();
            user = null;
        }

        return user;
    }

    public static synchronized HashMap<Integer, AccountEntry> loadAccountsList(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Object obj = sp.getString(KEY_ACCOUNTS_LIST, null);
        if (TextUtils.isEmpty((String) obj)) {
            // Unlike the other two loaders, this one answers missing, undecryptable or unparsable
            // data with an empty map rather than null.
            return new HashMap<>();
        }
        try {
            byte[] decrypted = FileEncryptor.decrypt(Base64.decode((String) obj, Base64.NO_WRAP), FileEncryptor.getMasterKey(), "Teamwork".getBytes());
            obj = new String(decrypted, "utf-8");
        } catch (Exception err) {
            err.printStackTrace();
            obj = null;
        }

        if (TextUtils.isEmpty((String) obj)) {
            return new HashMap<>();
        }

        HashMap<Integer, AccountEntry> hashMap;
        try {
            // The anonymous TypeToken subclass keeps the generic type, so JSON object names become
            // Integer keys and values become AccountEntry objects rather than plain maps.
            TypeToken<HashMap<Integer, AccountEntry>> typeToken = new TypeToken<HashMap<Integer, AccountEntry>>() {
            };
            hashMap = ((HashMap<Integer, AccountEntry>) StoreHolder.getStore()
                    .fromJson((String) obj, typeToken.getType()));
        } catch (Exception err) {
            err.printStackTrace();
            // A parse failure gives an empty map, so restoreSessions skips the accounts step.
            hashMap = new HashMap<>();
        }

        return hashMap;
    }
}
