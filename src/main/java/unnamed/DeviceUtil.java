package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and app facts sent to the server (login, connector) and used as key material.
 */
public class DeviceUtil {
    private static final String PREFS_NAME = "DeviceUtil";
    private static final String DEVICE_UUID_KEY = "DEVICE_UUID";
    /**
     * The ANDROID_ID value that a batch of old devices all report.
     */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private static String deviceUuid;

    /**
     * A UUID for this installation. It is made once, from ANDROID_ID when that is usable and
     * otherwise at random, then kept in its own preferences file, so it stays the same for the life
     * of the installation (FileEncryptor derives the master key from it).
     */
    public static synchronized String getDeviceUuid(Context context) {
        if (deviceUuid != null) {
            return deviceUuid;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(DEVICE_UUID_KEY, null);
        if (TextUtils.isEmpty(stored)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID uuid;
            if (!TextUtils.isEmpty(androidId) && !SHARED_ANDROID_ID.equals(androidId)) {
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            } else {
                uuid = UUID.randomUUID();
            }
            stored = uuid.toString();
            prefs.edit().putString(DEVICE_UUID_KEY, stored).commit();
        }
        deviceUuid = stored;
        return deviceUuid;
    }

    /**
     * The older device id: the prefix and "_" (no prefix for null or "0"), then the first non-blank
     * of telephony device id, hardware serial and ANDROID_ID, else "Unknown". Identifiers the app
     * may not read are skipped.
     */
    public static String getDeviceId(Context context, String prefix) {
        String key = prefix;
        if (key == null || key.equals("0")) {
            key = "";
        } else {
            key += "_";
        }

        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            deviceId = null;
        }

        String serial = Build.SERIAL;
        if (Build.UNKNOWN.equals(serial)) {
            serial = null;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (deviceId != null && !deviceId.trim().equals("")) {
            key += deviceId;
        } else if (serial != null && !serial.trim().equals("")) {
            key += serial;
        } else if (androidId != null && !androidId.trim().equals("")) {
            key += androidId;
        } else {
            key += "Unknown";
        }
        return key;
    }

    /**
     * versionName of the installed app, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * versionCode of the installed app, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The default locale, e.g. "en_US" or "zh_TW".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * e.g. "Android 14".
     */
    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
