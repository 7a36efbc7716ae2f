/*
 * Holds app-wide settings in static fields, some fixed and some mutable, and turns a flavor's
 * comma-separated module list into a list of names without the payment module.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 应用配置管理
 */
public class AppSettings {
    public static final String baseUrl = "https://service.example/teamwork";
    public static String forgotPasswordPath = "teamwork/register#password/forget";
    public static String customBaseUrl = null;
    public static String serverHost = "";
    public static String serverPath = "";
    public static String authToken = "";
    public static String sessionKey = "";
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static final long timeoutMillis = 5 * 60 * 1000;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static final long maxFileSizeBytes = 10 * 1024 * 1024;
    public static final int bufferSize = 256;
    public static final int pageSize = 100;
    public static final int maxItemCount = 100;

    public static void setForgotPasswordPath(String path) {
        forgotPasswordPath = path;
    }

    public static ArrayList<String> getAvailableModules(AppConfig flavor) {
        String modules = flavor.getConfigValue("availableModules");

        if (!TextUtils.isEmpty(modules)) {
            String[] modulesArray = modules.split(",");
            // A value made only of commas, such as ",", splits to an empty array and falls through
            // to the empty list.
            if (modulesArray.length > 0) {
                ArrayList<String> list = new ArrayList<>(Arrays.asList(modulesArray));
                // Only the first exact "payment" is removed and entries are not trimmed, so "home,
                // payment" keeps " payment".
                if (list.contains(ModuleNames.paymentModule)) {
                    list.remove(ModuleNames.paymentModule);
                }
                return list;
            }
        }

        return new ArrayList<>();
    }
}
