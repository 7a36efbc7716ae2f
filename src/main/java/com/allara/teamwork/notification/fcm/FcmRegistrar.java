package com.allara.teamwork.notification.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import unnamed.ApiHelper;
import unnamed.ApiUrls;
import unnamed.BaseAPIResponse;
import unnamed.ConnectionProfile;
import unnamed.DebugLog;
import unnamed.DeviceUtil;
import unnamed.SessionStore;

/**
 * Sends this device's FCM token to the server (api/android_push/registerToken) for the signed-in
 * account, so the server can push to it. Nothing is sent while push is turned off in the settings.
 */
public class FcmRegistrar {

    public static final FcmRegistrar INSTANCE = new FcmRegistrar();

    private static final String TAG = "FcmRegistrar";

    private FcmRegistrar() {
    }

    /**
     * Fetches the current FCM token and uploads it for the profile's account on a worker thread.
     * Fails quietly (logged) when Firebase is not set up on this device.
     */
    public static void register(final Context context, final ConnectionProfile profile) {
        if (context == null || profile == null) {
            DebugLog.logWarning(TAG, "Register abort: context or profile == null");
            return;
        }
        if (!SessionStore.isGcmEnableSetting(context)) {
            DebugLog.logInfo(TAG, "Register abort: push disabled in settings");
            return;
        }
        final Context appContext = context.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        DebugLog.logWarning(TAG, "Fetching FCM token failed: " + task.getException());
                        return;
                    }
                    final String token = task.getResult();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            registerToken(appContext, profile, token);
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            // FirebaseApp is not initialised when the build has no Firebase configuration.
            DebugLog.logError(TAG, "FCM unavailable: " + e);
        }
    }

    /**
     * Uploads the token for the profile's account. Blocks on the network, so it must not run on
     * the main thread. Returns true when the server accepted it.
     */
    public static boolean registerToken(Context context, ConnectionProfile profile, String token) {
        if (context == null || profile == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(profile.getTokenValue())) {
            DebugLog.logWarning(TAG, "Register token abort: missing context, profile or token");
            return false;
        }
        if (!SessionStore.isGcmEnableSetting(context)) {
            DebugLog.logInfo(TAG, "Register token abort: push disabled in settings");
            return false;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("clientType", Integer.toString(1));
        params.put("appKey", profile.getAppKey());
        params.put("token", profile.getTokenValue());
        params.put("udId", DeviceUtil.getDeviceUuid(context));
        params.put("deviceToken", token);

        BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl(ApiUrls.ANDROID_PUSH_REGISTER_TOKEN), params);
        boolean success = response != null && response.isSuccess();
        if (success) {
            SessionStore.setGcmRegistrationId(context, token);
            DebugLog.logInfo(TAG, "FCM token registered for " + profile.getTbId());
        } else {
            DebugLog.logWarning(TAG, "FCM token registration failed for " + profile.getTbId());
        }
        return success;
    }
}
