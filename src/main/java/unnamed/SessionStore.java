/*
 * Persists login state, the account list and app settings as key/value entries in one private
 * SharedPreferences file, with a static getter and setter for each entry. Session info, the
 * current user and the account map go through a fixed chain: serialize to JSON, encrypt with
 * FileEncryptor's master key, then Base64-encode. Their getters reverse that chain and return null
 * or an empty map when any step fails. Notification channels and latest-version info are stored as
 * plain JSON; flags, times, version codes and disclaimer versions use primitive entries with
 * per-method defaults, and a few keys carry a team or user id suffix. Every method holds the
 * SessionStore class lock, and all writes except one use commit.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.allara.teamwork.ui.setting.notification.TBNotificationChannel;
import com.allara.teamwork.ui.setting.notification.TBNotificationChannelHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores session data and app settings in shared preferences.
 */
public class SessionStore {
	
	/**
	 * Keys for the disclaimer, version-prompt, migration, fingerprint, payment and pre-login
	 * entries. Each string is the literal entry name in the preferences file, so renaming one
	 * leaves values already stored under the old name unreachable.
	 */
	private static final String DISCLAIMER_URL_KEY = "DISCLAIMER_URL";
	private static final String DISCLAIMER_VERSION_KEY = "DISCLAIMER_VERSION";
	private static final String DISCLAIMER_AGREE_URL_KEY = "DISCLAIMER_AGREE_URL";
	private static final String DISCLAIMER_AGREE_VERSION_KEY = "DISCLAIMER_AGREE_VERSION";
	private static final String LATEST_VERSION_INFO_KEY = "LATEST_VERSION_INFO";
	private static final String IS_USER_ACKNOWLEDGE_LATEST_VERSION_KEY = "IS_USER_ACKNOWLEDGE_LATEST_VERSION";
	private static final String IS_MIGRATION_DONE_KEY = "IS_MIGRATION_DONE";
	private static final String IS_ENABLE_FINGERPRINT_AUTHENTICATION_KEY = "IS_ENABLE_FINGERPRINT_AUTHENTICATION";
	private static final String IS_PAY_WITH_GOOGLE_KEY = "IS_PAY_WITH_GOOGLE";
	private static final String IS_REDIRECT_PRE_LOGIN_FLOW_KEY = "IS_REDIRECT_PRE_LOGIN_FLOW";
	
    /**
     * Name of the single preferences file every method opens with MODE_PRIVATE. clearAllSettings
     * empties this whole file, so any key added to it is wiped along with the rest.
     */
    private static final String PREFS_NAME = "SessionData";

    /**
     * Holds the Base64 text of the encrypted JSON connection profile, written by
     * setCurrentSessionInfo and read back by getCurrentSessionInfo.
     */
    private static final String CURRENT_SESSION_INFO_KEY     = "CURRENT_SESSION_INFO";
    /**
     * Encrypted JSON of the current User, stored with the same encode and encrypt chain as the
     * session entry.
     */
    private static final String CURRENT_USER_KEY     = "CURRENT_USER";
    /**
     * Encrypted JSON of the whole account map keyed by Integer. The entry is always rewritten as
     * one value by setAccountsMap, never per account.
     */
    private static final String ACCOUNTS_LIST_KEY = "ACCOUNTS_LIST";
    private static final String IS_NEW_INSTALL_KEY = "IS_NEW_INSTALL";
    private static final String APP_VERSION_CODE_KEY = "APP_VERSION_CODE";
    /**
     * Base of a per-team key: the team id is appended after an underscore, so team 7 uses
     * "IS_NEED_CLOUD_ALL_CONTAINERS_7" and each team keeps its own flag.
     */
    private static final String IS_NEED_CLOUD_ALL_CONTAINERS_KEY = "IS_NEED_CLOUD_ALL_CONTAINERS";
    /**
     * Both times are stored as longs and read back as -1 when never written, so a caller can tell
     * a missing time from a real one.
     */
    private static final String LAST_ACTIVE_TIME_KEY = "LAST_ACTIVE_TIME";
    private static final String LAST_FOREGROUND_TIME_KEY = "LAST_FOREGROUND_TIME";
    private static final String IS_APP_INACTIVE_KEY = "IS_APP_INACTIVE";
    private static final String IS_NEED_AUTO_LOGIN_KEY = "IS_NEED_AUTO_LOGIN";
    private static final String IS_NEED_WIPE_DEVICE_KEY = "IS_NEED_WIPE_DEVICE";
    /**
     * Read with a default of true, so a store with no saved result reports a pass until
     * setLastCtsResult writes false.
     */
    private static final String LAST_CTS_RESULT_KEY = "LAST_CTS_RESULT";
    /**
     * Base of a per-team string-set key, suffixed with "_" and the caller's own team id.
     */
    private static final String DISPLAY_TEAM_KEY = "DISPLAY_TEAM";
    private static final String CC_LIST_FID_KEY = "CC_LIST_FID";



    /**
     * These three keys hold plain, unencrypted JSON of a channel. Their getters fall back to the
     * helper's default channel when the entry is absent or cannot be parsed.
     */
    private static final String NOTIFICATION_MESSAGE_CHANNEL_KEY = "NOTIFICATION_MESSAGE_CHANNEL";
    private static final String NOTIFICATION_GROUP_CHANNEL_KEY = "NOTIFICATION_GROUP_CHANNEL";
    private static final String NOTIFICATION_SYSTEM_CHANNEL_KEY = "NOTIFICATION_SYSTEM_CHANNEL";

    /**
     * Message setting flags: the autoplay and floating menu getters default to false, and the
     * in-app sound getter defaults to true.
     */
    private static final String MESSAGE_SETTING_AUTOPLAY_VOICE_KEY = "MESSAGE_SETTING_AUTOPLAY_VOICE";
    private static final String MESSAGE_SETTING_IN_APP_MESSAGE_SOUND_KEY = "MESSAGE_SETTING_IN_APP_MESSAGE_SOUND";
    private static final String MESSAGE_SETTING_FLOATING_MENU_KEY = "MESSAGE_SETTING_FLOATING_MENU";

    /**
     * Both notification flags read as true until they are written.
     */
    private static final String NOTIFICATION_SETTING_AUTO_SCREEN_ON_KEY = "NOTIFICATION_SETTING_AUTO_SCREEN_ON";
    private static final String NOTIFICATION_SETTING_TEXT_PREVIEW_KEY = "NOTIFICATION_SETTING_TEXT_PREVIEW";
    
    // for GCM related key
    private static final String GCM_REGISTRATION_ID_KEY = "GCM_REGISTRATION_ID";
    /**
     * Holds the app version code saved together with the registration id. getGcmRegistrationId
     * compares it with the running version to decide whether the cached id is still valid.
     */
    private static final String GCM_APP_VERSION_KEY = "GCM_APP_VERSION";
    private static final String GCM_ENABLE_SETTING_KEY = "GCM_ENABLE_SETTING";
    
    /** Is a new installation */
    public static synchronized boolean isNewInstall(Context context) {
        // A missing entry reads as true, so a store with no entry, including one emptied by
        // clearAllSettings, reports a new install until setNewInstall(false) is called.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_NEW_INSTALL_KEY, true);
    }

    /** Is a new installation */
    public static synchronized void setNewInstall(Context context, boolean isNewInstall) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_NEW_INSTALL_KEY, isNewInstall);
        // commit blocks until the value is written to disk, so a read right after this call sees
        // it. Its boolean result is ignored, here and in the other setters.
        editor.commit();
    }

    /** getting app version code */
    public static synchronized int getAppVersionCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 means no version code has been recorded yet.
        return prefs.getInt(APP_VERSION_CODE_KEY, -1);
    }

    /** Setting app version code */
    public static synchronized void setAppVersionCode(Context context, int versionCode) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(APP_VERSION_CODE_KEY, versionCode);
        editor.commit();
    }

    /** Is need cloud container list */
    public static synchronized boolean isNeedCloudAllContainers(Context context, int teamId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a team whose flag was never written is treated as needing its full
        // container list.
        return prefs.getBoolean(IS_NEED_CLOUD_ALL_CONTAINERS_KEY+"_"+teamId, true);
    }

    /** Is need cloud container list */
    public static synchronized void setNeedCloudAllContainers(Context context, int teamId, boolean needCloudAllContainers) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Writes only this team's key; flags stored for other team ids are left untouched.
        editor.putBoolean(IS_NEED_CLOUD_ALL_CONTAINERS_KEY+"_"+teamId, needCloudAllContainers);
        editor.commit();
    }
    
    /** Getting last active time */
    public static synchronized long getLastActiveTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 when no active time has been stored.
        return prefs.getLong(LAST_ACTIVE_TIME_KEY, -1);
    }

    /** Setting last active time */
    public static synchronized void setLastActiveTime(Context context, long lastActiveTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(LAST_ACTIVE_TIME_KEY, lastActiveTime);
        editor.commit();
    }

    /** Getting last foreground time */
    public static synchronized long getLastForegroundTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(LAST_FOREGROUND_TIME_KEY, -1);
    }

    /** Setting last foreground time */
    public static synchronized void setLastForegroundTime(Context context, long lastForegroundTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(LAST_FOREGROUND_TIME_KEY, lastForegroundTime);
        editor.commit();
    }

    /** Getting is app inactive */
    public static synchronized boolean isAppInactive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return prefs.getBoolean(IS_APP_INACTIVE_KEY, false);
    }

    /** Setting is app inactive */
    public static synchronized void setAppInactive(Context context, boolean isInactive) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_APP_INACTIVE_KEY, isInactive);
        editor.commit();
    }

    /** is need auto login */
    public static synchronized boolean isNeedAutoLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so auto login stays off until setNeedAutoLogin(true) is stored.
        return prefs.getBoolean(IS_NEED_AUTO_LOGIN_KEY, false);
    }

    /** is need auto login */
    public static synchronized void setNeedAutoLogin(Context context, boolean isNeedAutoLogin) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_NEED_AUTO_LOGIN_KEY, isNeedAutoLogin);
        editor.commit();
    }

    /** is need wipe device */
    public static synchronized boolean isNeedWipeDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when nothing has been stored.
        return prefs.getBoolean(IS_NEED_WIPE_DEVICE_KEY, false);
    }

    /** is need wipe device */
    public static synchronized void setNeedWipeDevice(Context context, boolean isNeedWipeDevice) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_NEED_WIPE_DEVICE_KEY, isNeedWipeDevice);
        editor.commit();
    }

    /** Getting Last CTS Test Result */
    public static synchronized boolean isLastCtsResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(LAST_CTS_RESULT_KEY, true);
    }

    /** Setting Last CTS Test Result */
    public static synchronized void setLastCtsResult(Context context, boolean isCtsPass) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(LAST_CTS_RESULT_KEY, isCtsPass);
        editor.commit();
    }

    /**
     * Returns the stored connection profile, or null when none is stored or it cannot be decoded,
     * decrypted or parsed.
     */
    public static synchronized ConnectionProfile getCurrentSessionInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encrypted = prefs.getString(CURRENT_SESSION_INFO_KEY, null);
        // An absent or empty entry returns null at once, without calling FileEncryptor.
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }

        String json = null;
        try {
            // The stored string is Base64 with no line wraps, matching what setCurrentSessionInfo
            // writes. Decoding, decrypting and the UTF-8 conversion share one try block, so a
            // failure in any of them leaves json null.
            byte[] rawData = Base64.decode(encrypted, Base64.NO_WRAP);
            // Passes the same master key and byte argument that setCurrentSessionInfo uses, so the
            // two stay paired.
            byte[] decrypted = FileEncryptor.decrypt(rawData, FileEncryptor.getMasterKey(), "Teamwork".getBytes());
            json = new String(decrypted, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ConnectionProfile result = null;
        // Only non-empty JSON is parsed; a parse error is printed and also yields null.
        if (TextUtils.isEmpty(json) == false) {
            try {
                result = StoreHolder.getStore().fromJson(json, ConnectionProfile.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static synchronized void setCurrentSessionInfo(Context context, ConnectionProfile sessionInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // Builds the stored form: JSON, then UTF-8 bytes, then encrypt, then Base64 with NO_WRAP,
        // so the stored string has no line breaks and matches what the getter decodes.
        String unencrypted = StoreHolder.getStore().toJson(sessionInfo);
        byte[] unencryptedData = null;
        try {
            // Java requires every platform to support UTF-8, so this catch is not expected to run.
            unencryptedData = unencrypted.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String encrypted = Base64.encodeToString(
                FileEncryptor.encrypt(unencryptedData, FileEncryptor.getMasterKey(),
                        "Teamwork".getBytes()), Base64.NO_WRAP);

        // Overwrites any earlier session entry in a single write.
        editor.putString(CURRENT_SESSION_INFO_KEY, encrypted);
        editor.commit();
    }

    public static synchronized void clearCurrentSessionInfo(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // After removal, getCurrentSessionInfo takes its empty-entry path and returns null.
        editor.remove(CURRENT_SESSION_INFO_KEY);
        editor.commit();
    }
    
    /**
     * Uses the same decode, decrypt and parse chain as getCurrentSessionInfo, for the User entry.
     * Returns null when the entry is absent or any step fails.
     */
    public static synchronized User getCurrentUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encrypted = prefs.getString(CURRENT_USER_KEY, null);
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }

        String json = null;
        try {
            byte[] rawData = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] decrypted = FileEncryptor.decrypt(rawData, FileEncryptor.getMasterKey(), "Teamwork".getBytes());
            json = new String(decrypted, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        User result = null;
        if (TextUtils.isEmpty(json) == false) {
            try {
                result = StoreHolder.getStore().fromJson(json, User.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Mirror of setCurrentSessionInfo for the User entry, with the same master key and byte
     * argument so getCurrentUser can read it back.
     */
    public static synchronized void setCurrentUser(Context context, User user) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        String unencrypted = StoreHolder.getStore().toJson(user);
        byte[] unencryptedData = null;
        try {
            unencryptedData = unencrypted.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String encrypted = Base64.encodeToString(
                FileEncryptor.encrypt(unencryptedData, FileEncryptor.getMasterKey(), "Teamwork".getBytes())
                , Base64.NO_WRAP);

        editor.putString(CURRENT_USER_KEY, encrypted);
        editor.commit();
    }

    public static synchronized void clearCurrentUser(Context context) {
        // After removal, getCurrentUser returns null.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(CURRENT_USER_KEY);
        editor.commit();
    }

    public static synchronized ArrayList<UserSessionHolder> getAccounts(Context context) {
        // getAccountsMap is static synchronized on the same class lock. Java monitors are
        // reentrant, so this nested call does not block.
        HashMap<Integer, UserSessionHolder> accountsMap = getAccountsMap(context);
        if (accountsMap != null && accountsMap.size() > 0) {
            // Copies the map's values into a new list in HashMap iteration order, not insertion
            // order. Changing the list does not change what is stored.
            return new ArrayList<UserSessionHolder>(accountsMap.values());
        } else {
            // When nothing is stored or the data is unreadable, this returns an empty list; both
            // branches build a new list, so the result is never null.
            return new ArrayList<UserSessionHolder>();
        }
    }

    /**
     * Reads the full account map. Returns an empty map when nothing is stored or when decoding or
     * decrypting fails.
     */
    public static synchronized HashMap<Integer, UserSessionHolder> getAccountsMap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encryptedJson = prefs.getString(ACCOUNTS_LIST_KEY, null);

        // An absent entry gives a fresh empty map rather than null.
        if (TextUtils.isEmpty(encryptedJson)) {
            return new HashMap<Integer, UserSessionHolder>();
        }

        String json = null;
        try {
            byte[] rawData = Base64.decode(encryptedJson, Base64.NO_WRAP);
            byte[] unencryptedData = FileEncryptor.decrypt(rawData, FileEncryptor.getMasterKey(), "Teamwork".getBytes());
            json = new String(unencryptedData, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts as an empty map, so a decode or decrypt failure returns an empty map instead of
        // null.
        HashMap<Integer, UserSessionHolder> result = new HashMap<Integer, UserSessionHolder>();
        if (TextUtils.isEmpty(json) == false) {
            try {
                // The TypeToken carries the full generic type, so keys come back as Integer and
                // values as UserSessionHolder rather than untyped maps.
                result = StoreHolder.getStore().fromJson(json, (new TypeToken<HashMap<Integer, UserSessionHolder>>() {
                }).getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stores the whole map as one encrypted entry and replaces any earlier map. A caller changing
     * one account must pass the complete map, for example one read through getAccountsMap and then
     * edited.
     */
    public static synchronized void setAccountsMap(Context context, HashMap<Integer, UserSessionHolder> accounts) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        String json = StoreHolder.getStore().toJson(accounts);
        byte[] unencryptedData = null;
        try {
            unencryptedData = json.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String encrypted = Base64.encodeToString(
                FileEncryptor.encrypt(unencryptedData, FileEncryptor.getMasterKey(), "Teamwork".getBytes())
                , Base64.NO_WRAP);

        editor.putString(ACCOUNTS_LIST_KEY, encrypted);
        editor.commit();
    }

    /** set team screen display status */
    public static void setDisplayTeam(Context context, int myTeamId, ArrayList<Integer> displayTeamList) {
        // Locks the same class monitor that the static synchronized methods use, so this block is
        // serialized with all of them.
        synchronized (SessionStore.class) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            // Team ids are stored as decimal strings because SharedPreferences holds sets of
            // strings. Duplicates collapse and order is lost: the list [3, 5, 3] is saved as {"3",
            // "5"}.
            Set<String> teams = new HashSet<String>();
            for (Integer teamId : displayTeamList) {
                teams.add(Integer.toString(teamId));
            }
            // One entry per viewing team; for example, myTeamId 12 uses the key "DISPLAY_TEAM_12".
            editor.putStringSet(DISPLAY_TEAM_KEY+"_"+myTeamId, teams);
            editor.commit();
        }
    }

    /** Returns a list holding only 0 if nothing has been stored yet. */
    public static ArrayList<Integer> getDisplayTeam(Context context, int myTeamId) {
        ArrayList<Integer> teams = null;
        synchronized (SessionStore.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A null default separates "never stored" from a stored empty set.
            Set<String> hashSet = prefs.getStringSet(DISPLAY_TEAM_KEY+"_"+myTeamId, null);
            teams = new ArrayList<Integer>();

            // Never stored: the list holds the single value 0, as the method's comment states.
            if (hashSet == null) {
                teams.add(0);
            } else if (hashSet.size() > 0) {
                for (String teamId : hashSet) {
                    teams.add(Integer.valueOf(teamId));
                }
            }
        }
        // A new list is built on each call, so editing it does not change the store.
        return teams;
    }

    public static synchronized void setCcListFid(Context context, String fid) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Stored as a plain string; null is accepted as the value.
        editor.putString(CC_LIST_FID_KEY, fid);
        editor.commit();
    }

    /**
     * Returns null until setCcListFid stores a value.
     */
    public static synchronized String getCcListFid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(CC_LIST_FID_KEY, null);
    }

    public static synchronized void setNotificationMessageChannel(Context context, TBNotificationChannel channel) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Stored as plain JSON, not encrypted like the session entries.
        editor.putString(NOTIFICATION_MESSAGE_CHANNEL_KEY, StoreHolder.getStore().toJson(channel));
        editor.commit();
    }

    public static synchronized TBNotificationChannel getNotificationMessageChannel(Context context) {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NOTIFICATION_MESSAGE_CHANNEL_KEY, null);

        // Falls through to the default when the entry is absent or parsing throws. The default is
        // returned but not written back, so each such call asks the helper again.
        if (TextUtils.isEmpty(value) == false) {
            try{
                return StoreHolder.getStore().fromJson(value, TBNotificationChannel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return TBNotificationChannelHelper.INSTANCE.getDefaultMessageChannel(context);
    }

    public static synchronized void setNotificationGroupChannel(Context context, TBNotificationChannel channel) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(NOTIFICATION_GROUP_CHANNEL_KEY, StoreHolder.getStore().toJson(channel));
        editor.commit();
    }

    public static synchronized TBNotificationChannel getNotificationGroupChannel(Context context) {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NOTIFICATION_GROUP_CHANNEL_KEY, null);

        if (TextUtils.isEmpty(value) == false) {
            try{
                return StoreHolder.getStore().fromJson(value, TBNotificationChannel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same fallback as the message channel, using the helper's default group channel.
        return TBNotificationChannelHelper.INSTANCE.getDefaultGroupChannel(context);
    }

    public static synchronized void setNotificationSystemChannel(Context context, TBNotificationChannel channel) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(NOTIFICATION_SYSTEM_CHANNEL_KEY, StoreHolder.getStore().toJson(channel));
        editor.commit();
    }

    public static synchronized TBNotificationChannel getNotificationSystemChannel(Context context) {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NOTIFICATION_SYSTEM_CHANNEL_KEY, null);

        if (TextUtils.isEmpty(value) == false) {
            try{
                return StoreHolder.getStore().fromJson(value, TBNotificationChannel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same fallback as the other channels, using the helper's default system channel.
        return TBNotificationChannelHelper.INSTANCE.getDefaultSystemChannel(context);
    }

    /** set message autoplay voice */
    public static synchronized void setMessageSettingAutoplayVoice(Context context, boolean autoPlay) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(MESSAGE_SETTING_AUTOPLAY_VOICE_KEY, autoPlay);
        editor.commit();
    }

    public static synchronized boolean isMessageSettingAutoplayVoice(Context context) {
        // Reads as false until the setting is stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MESSAGE_SETTING_AUTOPLAY_VOICE_KEY, false);
    }

    /** set message floating menu */
    public static synchronized void setMessageSettingFloatingMenu(Context context, boolean floatingMenu) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(MESSAGE_SETTING_FLOATING_MENU_KEY, floatingMenu);
        editor.commit();
    }

    public static synchronized boolean isMessageSettingFloatingMenu(Context context) {
        // Reads as false until the setting is stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MESSAGE_SETTING_FLOATING_MENU_KEY, false);
    }

    /** set message in app sound */
    public static synchronized void setMessageSettingInAppMessageSound(Context context, boolean toBeSet) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(MESSAGE_SETTING_IN_APP_MESSAGE_SOUND_KEY, toBeSet);
        editor.commit();
    }

    public static synchronized boolean isMessageSettingInAppMessageSound(Context context) {
        // Reads as true until the setting is stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MESSAGE_SETTING_IN_APP_MESSAGE_SOUND_KEY, true);
    }
    
    /** set notification for auto screen on */
    public static synchronized void setNotificationSettingAutoScreenOn(Context context, boolean autoScreenOn) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(NOTIFICATION_SETTING_AUTO_SCREEN_ON_KEY, autoScreenOn);
        editor.commit();
    }

    public static synchronized boolean isNotificationSettingAutoScreenOn(Context context) {
        // Reads as true until the setting is stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_SETTING_AUTO_SCREEN_ON_KEY, true);
    }

    /** set notification for text preview */
    public static synchronized void setNotificationSettingTextPreview(Context context, boolean textPreview) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(NOTIFICATION_SETTING_TEXT_PREVIEW_KEY, textPreview);
        editor.commit();
    }

    public static synchronized boolean isNotificationSettingTextPreview(Context context) {
        // Reads as true until the setting is stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_SETTING_TEXT_PREVIEW_KEY, true);
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or null if there is none or the app version
     *         has changed since it was registered.
     */
    public static synchronized String getGcmRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(GCM_REGISTRATION_ID_KEY, null);
        // -1 means no version was saved with the id. In that case the stored id, possibly null, is
        // returned without any version check.
        int registeredVersion = getGcmAppVersion(context);
        int currentVersion = DeviceUtil.getVersionCode(context);
        // For example, an id saved at version 41 while the app now reports 42 removes both GCM
        // entries and returns null; clearGcmRegistration takes the same reentrant lock, so the
        // nested call does not block.
        if (registeredVersion != -1 && registeredVersion != currentVersion) {
            clearGcmRegistration(context); // revoke cached registration ID.
            return null;
        }
        return registrationId;
    }
    
    /**
     * Set new registration ID for this application on GCM service,
     * together with the current app version code.
     */
    public static synchronized void setGcmRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(GCM_REGISTRATION_ID_KEY, registrationId);
        // The version saved here is always the running one from DeviceUtil, which is exactly what
        // getGcmRegistrationId compares against.
        editor.putInt(GCM_APP_VERSION_KEY, DeviceUtil.getVersionCode(context));
        editor.commit();
    }
    
    /**
     * Clear previously registered GCM information of this application.
     */
    public static synchronized void clearGcmRegistration(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Removes both the id and its version, so the next getGcmRegistrationId sees -1, skips the
        // version check and returns a null id.
        editor.remove(GCM_REGISTRATION_ID_KEY);
        editor.remove(GCM_APP_VERSION_KEY);
        editor.commit();
    }
    
    /**
     * Pre-registered GCM app's version code.
     */
    public static synchronized int getGcmAppVersion(Context context) {
        // -1 when no registration version has been saved.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(GCM_APP_VERSION_KEY, -1);
    }
    
    /**
     * Stores the current app version code for registered GCM; the
     * given version is not used.
     * 
     * @see #getGcmAppVersion(Context)
     */
    public static synchronized void setGcmAppVersion(Context context, int appVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(GCM_APP_VERSION_KEY, DeviceUtil.getVersionCode(context));
        editor.commit();
    }
    
    /**
     * Clear previously registered GCM registration id from the preferences.
     */
    public static synchronized void removeGcmRegistrationId(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Only the id is removed and the saved version stays. getGcmRegistrationId therefore still
        // compares versions, but finds no id.
        editor.remove(GCM_REGISTRATION_ID_KEY);
        editor.commit();
    }
    
    /**
     * Set the setting value whether this device can receive GCM or not.
     */
    public static synchronized void setGcmEnableSetting(Context context, boolean enableSetting) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(GCM_ENABLE_SETTING_KEY, enableSetting);
        editor.commit();
    }
    
    /**
     * Whether GCM is enabled in the settings; true if never set.
     */
    public static synchronized boolean isGcmEnableSetting(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(GCM_ENABLE_SETTING_KEY, true);
    }

    /** Disclaimer data **/
    public static synchronized String getDisclaimerUrl(Context context) {
        // null until setDisclaimerUrl stores a value.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(DISCLAIMER_URL_KEY, null);
    }
    
    /**
     * Stored as a plain, unencrypted string.
     */
    public static synchronized void setDisclaimerUrl(Context context, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(DISCLAIMER_URL_KEY, url);
        editor.commit();
    }
    
    /**
     * The version is stored as the double's long bits.
     */
    public static synchronized double getDisclaimerVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An absent entry defaults to the bits of 0.0, so it reads back as exactly 0.0. A stored
        // 1.5 comes back as 1.5.
        return Double.longBitsToDouble(prefs.getLong(DISCLAIMER_VERSION_KEY, Double.doubleToLongBits(0)));
    }
    
    public static synchronized void setDisclaimerVersion(Context context, double version) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // doubleToRawLongBits and longBitsToDouble round-trip ordinary numbers such as 2.0 bit for
        // bit, so the getter returns what was written.
        editor.putLong(DISCLAIMER_VERSION_KEY, Double.doubleToRawLongBits(version));
        editor.commit();
    }
    
    public static synchronized String getDisclaimerAgreeUrl(Context context) {
        // null until an agree URL has been stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(DISCLAIMER_AGREE_URL_KEY, null);
    }
    
    public static synchronized void setDisclaimerAgreeUrl(Context context, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(DISCLAIMER_AGREE_URL_KEY, url);
        editor.commit();
    }
    
    /**
     * The version is stored as the double's long bits.
     */
    public static synchronized double getDisclaimerAgreeVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same long-bits encoding as getDisclaimerVersion, under its own key, and it also defaults
        // to 0.0.
        return Double.longBitsToDouble(prefs.getLong(DISCLAIMER_AGREE_VERSION_KEY, Double.doubleToLongBits(0)));
    }
    
    public static synchronized void setDisclaimerAgreeVersion(Context context, double version) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(DISCLAIMER_AGREE_VERSION_KEY, Double.doubleToRawLongBits(version));
        editor.commit();
    }
    
    public static synchronized LatestVersionInfo getLatestVersionInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String latestVersionInfoJson = prefs.getString(LATEST_VERSION_INFO_KEY, null);
        LatestVersionInfo latestVersionInfo = null; 
        // Parsing here is not wrapped in try, so any exception thrown by fromJson reaches the
        // caller, unlike the encrypted getters, which return null.
        if (TextUtils.isEmpty(latestVersionInfoJson) == false) {
            // Read and write both use ServiceLocator's data store rather than StoreHolder, so the
            // two methods stay paired.
            latestVersionInfo = ServiceLocator.getDataStore().fromJson(latestVersionInfoJson, LatestVersionInfo.class);
        }
        return latestVersionInfo;
    }
    
    public static synchronized void setLatestVersionInfo(Context context, LatestVersionInfo latestVersionInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Stored as plain, unencrypted JSON.
        editor.putString(LATEST_VERSION_INFO_KEY, ServiceLocator.getDataStore().toJson(latestVersionInfo));
        editor.commit();
    }
    
    public static synchronized void clearLatestVersionInfo(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // After removal, getLatestVersionInfo returns null.
        editor.remove(LATEST_VERSION_INFO_KEY);
        editor.commit();
    }
    
    public static synchronized boolean isUserAcknowledgeLatestVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false until it is acknowledged.
        return prefs.getBoolean(IS_USER_ACKNOWLEDGE_LATEST_VERSION_KEY, false);
    }
    
    public static synchronized void setUserAcknowledgeLatestVersion(Context context, boolean isUserAcknowledgeLatestVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_USER_ACKNOWLEDGE_LATEST_VERSION_KEY, isUserAcknowledgeLatestVersion);
        editor.commit();
    }
    
    public static synchronized boolean isMigrationDone(Context context, int userId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Per-user key; userId 42 reads "IS_MIGRATION_DONE_42", which is false until set for that
        // user.
        return prefs.getBoolean(IS_MIGRATION_DONE_KEY + "_" + userId, false);
    }
    
    public static synchronized void setMigrationDone(Context context, int userId, boolean isMigrationDone) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_MIGRATION_DONE_KEY + "_" + userId, isMigrationDone);
        editor.commit();
    }
    
    public static synchronized boolean isEnableFingerprintAuthentication(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the feature stays off until it is enabled.
        return prefs.getBoolean(IS_ENABLE_FINGERPRINT_AUTHENTICATION_KEY, false);
    }
    
    public static synchronized void setEnableFingerprintAuthentication(Context context, boolean isEnableFingerprintAuthentication) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_ENABLE_FINGERPRINT_AUTHENTICATION_KEY, isEnableFingerprintAuthentication);
        editor.commit();
    }
    
    public static synchronized boolean isPayWithGoogle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when nothing is stored.
        return prefs.getBoolean(IS_PAY_WITH_GOOGLE_KEY, false);
    }

    public static synchronized void setPayWithGoogle(Context context, boolean isPayWithGoogle) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_PAY_WITH_GOOGLE_KEY, isPayWithGoogle);
        editor.commit();
    }
    
    public static synchronized void clearPayWithGoogle(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // After removal, isPayWithGoogle reads its default false, the same as storing false.
        editor.remove(IS_PAY_WITH_GOOGLE_KEY);
        editor.commit();
    }
    
    public static synchronized boolean isRedirectPreLoginFlow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true when nothing is stored.
        return prefs.getBoolean(IS_REDIRECT_PRE_LOGIN_FLOW_KEY, true);
    }
    
    public static synchronized void setRedirectPreLoginFlow(Context context, boolean isRedirectPreLoginFlow) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_REDIRECT_PRE_LOGIN_FLOW_KEY, isRedirectPreLoginFlow);
        // apply updates the in-memory value at once and writes to disk in the background, unlike
        // the commit used elsewhere. Reads through getSharedPreferences see the new value
        // immediately.
        editor.apply();
    }

    /** Clears all the user settings. */
    public static synchronized void clearAllSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Removes every key in this file, including the encrypted session, user and account
        // entries, the GCM registration and all flags. Each getter then falls back to its default;
        // for example, isNewInstall returns true again.
        editor.clear();
        editor.commit();
    }
}
