/*
 * Reads a single account's fields from a private shared-preferences file, the same file
 * LegacyAccountStore reads. Username and password are stored Base64-encoded and encrypted, and are
 * decrypted with the key LegacyAccountStore.deriveKey builds from a device string and the stored
 * salt. The other fields are read as plain values with defaults. Every getter is synchronized on
 * the class, so reads from several threads run one at a time. getDataDir and clearPreferences let
 * the caller remove the on-disk folder and wipe the whole preferences file.
 */
package com.allara.teamwork.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import unnamed.FileEncryptor;
import unnamed.StorageUtil;

public class AccountStore {
    /**
     * Same file name LegacyAccountStore uses, so both classes read different keys of one file.
     */
    private static final String PREFS_NAME = "TalkBoxData";

    private static final String KEY_TB_ID = "TbId";
    private static final String KEY_APP_SECRET = "AppSecretKey";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_DISPLAY_NAME = "DisplayName";
    private static final String KEY_AVATAR_URL = "Avatar_Url";
    /**
     * Appended to the chosen base directory by getDataDir; it is public and non-final, so
     * assigning it changes every later path.
     */
    public static String dirSuffix = "/TalkBox";

    public synchronized static int getTbId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no id is stored; MigrationActivity migrates this account only when the
        // value is above 0.
        int tbId = settings.getInt(KEY_TB_ID, 0);
        return tbId;
    }

    public synchronized static String getAppSecretKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String appSecretKey = settings.getString(KEY_APP_SECRET, null);
        return appSecretKey;
    }


    public synchronized static String getUsername(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key returns null before any decoding. Otherwise the text is Base64-decoded and
        // then decrypted with the derived key and the bytes of "Teamwork".
        String encryptedText = settings.getString(KEY_USERNAME, null);
        if(encryptedText == null) return null;
        byte[] decryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        decryptedBytes = FileEncryptor.decrypt(decryptedBytes, LegacyAccountStore.deriveKey(context), "Teamwork".getBytes());
        String decryptedText = null;
        try {
            // UTF-8 is always supported by Java, so the catch is a formality; if it ran, the trace
            // is printed and null is returned.
            decryptedText = new String(decryptedBytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decryptedText;
    }

    public synchronized static String getPassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same decode-and-decrypt path as getUsername, applied to the Password key.
        String encryptedText = settings.getString(KEY_PASSWORD, null);
        if(encryptedText == null) return null;
        byte[] decryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        decryptedBytes = FileEncryptor.decrypt(decryptedBytes, LegacyAccountStore.deriveKey(context), "Teamwork".getBytes());
        String decryptedText = null;
        try {
            decryptedText = new String(decryptedBytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decryptedText;
    }

    public synchronized static String getDisplayName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when absent; the same holds for the avatar URL.
        String displayName = settings.getString(KEY_DISPLAY_NAME, "");
        return displayName;
    }

    public synchronized static String getAvatarUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String avatarUrl = settings.getString(KEY_AVATAR_URL, "");
        return avatarUrl;
    }


    /**
     * Uses external storage when StorageUtil reports it readable, otherwise the app's internal
     * files directory. For example, the internal case gives the files directory path followed by
     * "/TalkBox".
     */
    public static String getDataDir(Context context) {
        if (StorageUtil.isMediaReadable())
            return StorageUtil.getExternalDirectory() + dirSuffix;
        else
            return context.getFilesDir().getAbsolutePath() + dirSuffix;
    }

    public static void clearPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the wipe is on disk when the method returns. It
        // removes every key in the file, including those LegacyAccountStore reads.
        settings.edit().clear().commit();
    }

}
