/*
 * Reads the encrypted multi-account list from the shared-preferences file that AccountStore also
 * uses, and builds the key needed to decrypt it. deriveKey passes a device-specific string from
 * buildDeviceKey and the stored salt to FileEncryptor. loadLegacyAccounts then Base64-decodes and
 * decrypts the stored text, and parses its JSON into LegacyAccount objects with Gson. AccountStore
 * reuses deriveKey for its own encrypted fields. getDataDir and clearPreferences let the migration
 * delete the old folder and preference keys once the data has been copied.
 */
package com.allara.teamwork.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import unnamed.FileEncryptor;
import com.google.gson.Gson;
import unnamed.StorageUtil;
import com.google.gson.reflect.TypeToken;

/**
 * Reads and decrypts the legacy account data kept in the shared preferences.
 */
public class LegacyAccountStore {
    /**
     * Shared with AccountStore; clearing this file removes both classes' keys.
     */
    private static final String PREFS_NAME = "TalkBoxData";

    private static final String KEY_TB_ID = "TbId";
    private static final String KEY_ACCOUNTS = "Accounts";
    private static final String KEY_SALT = "Salt";
    public static String dirSuffix = "/TalkBox";

    public synchronized static int getTbId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when absent; MigrationActivity uses it to choose which migrated account
        // becomes current.
        int tbId = settings.getInt(KEY_TB_ID, 0);
        return tbId;
    }

    /**
     * True while the store holds a legacy account list or a single account (AccountStore's TbId).
     */
    public synchronized static boolean hasAccounts(Context context) {
        // Either condition is enough: the Accounts key exists, even if it cannot be decrypted, or
        // TbId is positive.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_ACCOUNTS) || getTbId(context) > 0;
    }

    /**
     * Returns null, not an empty list, when the key is absent or when any step of decoding,
     * decrypting or parsing throws. The catch takes every Exception and leaves list unset.
     */
    public synchronized static ArrayList<LegacyAccount> loadLegacyAccounts(Context context) {
        Gson sharedStore = new Gson();
        ArrayList<LegacyAccount> list = null;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encryptedText = settings.getString(KEY_ACCOUNTS, null);
        if (encryptedText != null) {
            try {
                byte[] decryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
                decryptedBytes = FileEncryptor.decrypt(decryptedBytes, deriveKey(context), "Teamwork".getBytes());
                String decryptedText = new String(decryptedBytes, "utf-8");
                // The anonymous TypeToken subclass captures the generic type
                // ArrayList<LegacyAccount>, so Gson builds LegacyAccount elements instead of
                // generic maps.
                Type listType = new TypeToken<ArrayList<LegacyAccount>>() {
                }.getType();
                list = sharedStore.fromJson(decryptedText, listType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public synchronized static String getSalt(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encryptedText = settings.getString(KEY_SALT, null);
        // Returned exactly as stored; deriveKey uses its platform-default bytes as the salt.
        return encryptedText;
    }

    /**
     * Builds the AES key. The device string, with no suffix, and the salt bytes go to
     * FileEncryptor.deriveKey, and the encoded result is rewrapped as an AES SecretKeySpec. If
     * either checked crypto exception occurs, the trace is printed and null is returned.
     */
    public static SecretKey deriveKey(Context context) {
        SecretKeySpec secret = null;
        try {
            // A null suffix means the device string carries no prefix.
            String keyStoreKey = buildDeviceKey(context, null);
            SecretKey key = FileEncryptor.deriveKey(keyStoreKey.toCharArray(), getSalt(context).getBytes());
            secret = new SecretKeySpec(key.getEncoded(), "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return secret;
    }

    /**
     * Builds a device-tied string: an optional suffix prefix followed by the first non-blank value
     * among device id, serial and Android id, or "Unknown" if none exists. Example: suffix "5"
     * with device id "abc" gives "5_abc". Suffix null or "0", a blank device id, no serial and
     * Android id "xyz" give "xyz".
     */
    public static String buildDeviceKey(Context context, String suffix) {
        String key = suffix;
        if (key == null || key.equals("0"))
            key = "";
        else
            key += "_";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceid = telephonyManager.getDeviceId();
        String serial = null;
        try {
            // The serial lookup runs only on SDK 9 and above and sits inside a catch, so a failure
            // leaves serial null and the fallback chain continues.
            if (getSdkVersion() >= 9) {
                serial = Settings.Secure.getString(context.getContentResolver(), Build.SERIAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The first non-blank source wins, and whitespace-only values count as blank.
        if (deviceid != null && !deviceid.trim().equals(""))
            key += deviceid;
        else if (serial != null && !serial.trim().equals(""))
            key += serial;
        else if (android_id != null && !android_id.trim().equals(""))
            key += android_id;
        else
            key += "Unknown";
        return key;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Same path rule as AccountStore.getDataDir.
     */
    public static String getDataDir(Context context) {
        if (StorageUtil.isMediaReadable())
            return StorageUtil.getExternalDirectory() + dirSuffix;
        else
            return context.getFilesDir().getAbsolutePath() + dirSuffix;
    }

    public static void clearPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The synchronous commit removes all keys, including the ones AccountStore reads.
        settings.edit().clear().commit();
    }

    /**
     * Plain holder that Gson fills by field name from the decrypted JSON, so these field names
     * define the stored format that must keep parsing.
     */
    public static class LegacyAccount {

        private String username;
        private String password;
        private int tbId;
        private String authToken;
        private String displayName;
        private String avatarUrl;
        private String comId;

        /**
         * The no-argument constructor lets Gson create instances before it sets the fields.
         */
        public LegacyAccount() {
        }

        /**
         * The parameter order differs from the field order: authToken comes before tbId.
         */
        public LegacyAccount(
                String username,
                String password,
                String authToken,
                int tbId,
                String displayName,
                String avatarUrl,
                String comId) {
            this.username = username;
            this.password = password;
            this.tbId = tbId;
            this.authToken = authToken;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
            this.comId = comId;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getTbId() {
            return tbId;
        }

        public String getAuthToken() {
            return authToken;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getComId() {
            return comId;
        }

        /**
         * Always returns null.
         */
        public AccountExtras getExtras() {
            return null;
        }

        public void reset() {

        }

        /**
         * Equality depends only on tbId. The exact-class check rejects subclasses even when their
         * tbId matches.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o.getClass() != LegacyAccount.class) return false;
            return ((LegacyAccount) o).tbId == this.tbId;
        }
    }
}
