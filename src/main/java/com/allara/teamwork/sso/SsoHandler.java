/*
 * Re-verifies the stored username and password on a timer that each tenant's config controls.
 * scheduleNextCredentialCheck reads two config values and, if they enable the check, sets an
 * ad-hoc alarm tagged ACTION_AUTHENTICATE_USER with request code AUTHENTICATE_REQUEST_CODE.
 * authenticateUserCredential posts the stored credentials through AuthenticateUserTask, whose
 * result chooses the next step. A success, a null response or any failure other than error code
 * 102 schedules another check. Code 102 instead asks the application to report invalid
 * credentials, and no further alarm is set, which ends the cycle.
 */
package com.allara.teamwork.sso;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.receiver.AdHocAlarmReceiver;
import com.allara.teamwork.receiver.AdHocAlarmService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.ConnectionProfile;
import unnamed.DebugLog;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import unnamed.SessionStore;

public class SsoHandler {
    public static final int AUTHENTICATE_REQUEST_CODE = 90001;
    public static final String ACTION_AUTHENTICATE_USER = "ACTION_AUTHENTICATE_USER";

    /**
     * doInBackground performs the network post on a worker thread, and onPostExecute handles the
     * result on the main thread. The task keeps the application so that it can schedule the next
     * alarm or report invalid credentials.
     */
    static class AuthenticateUserTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private TeamworkApplication application = null;
        private String username;
        private String password;

        public AuthenticateUserTask(TeamworkApplication application, String username, String password) {
            this.application = application;
            this.username = username;
            this.password = password;
        }

        /**
         * The varargs are ignored; the credentials come from the constructor, and clientType is
         * always 1.
         */
        protected BaseAPIResponse requestAuthentication(Void... params) {
            HashMap<String, String> apiParams = new HashMap<>();
            apiParams.put("clientType", String.valueOf(1));
            apiParams.put("username", username);
            apiParams.put("password", password);

            // Call the API authentication
            return ApiHelper.post(ApiUrls.buildUrl("api/user/authenticate"), apiParams);
        }

        protected void handleAuthenticationResult(BaseAPIResponse response) {
            if (response != null) {
                // Credential valid
                if (response.isSuccess()) {
                    DebugLog.logInfo("SSOHandler", "Authenticate user credential success: schedule next check");
                    scheduleNextCredentialCheck(this.application);
                }
                else {
                    // Credential invalid
                    if (response.getError() != null && response.getError().getMessageCode() == 102) {
                        TeamworkApplication application = this.application;
                        if (application != null) {
                            application.notifyCredentialInvalid();
                        }
                    }
                    else {
                        // Other failure: schedule next check
                        DebugLog.logInfo("SSOHandler", "Authenticate user credential fail: schedule next check");
                        scheduleNextCredentialCheck(this.application);
                    }
                }
            }
            else {
                DebugLog.logInfo("SSOHandler", "Authenticate user credential success: schedule next check");
                scheduleNextCredentialCheck(this.application);
            }
        }

        @Override
        protected BaseAPIResponse doInBackground(Void... voids) {
            return requestAuthentication(voids);
        }

        @Override
        protected void onPostExecute(BaseAPIResponse response) {
            handleAuthenticationResult(response);
        }
    }

    /**
     * Returns true only when an alarm was scheduled. A missing application, session or config, or
     * a disabled or unset check, logs an error and returns false without scheduling.
     */
    public static boolean scheduleNextCredentialCheck(TeamworkApplication teamworkApplication) {
        // Fail if application is null
        if (teamworkApplication == null) {
            DebugLog.logError("SSOHandler", "Schedule next credential check fail: teamworkApplication == null");
            return false;
        }

        // Fail if no session
        ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(teamworkApplication.getApplicationContext());
        if (sessionInfo == null) {
            DebugLog.logError("SSOHandler", "Schedule next credential check fail: sessionInfo == null");
            return false;
        }

        AppConfig applicationConfig =
                teamworkApplication.getSessionStore().getApplicationConfig(sessionInfo.getTbId());
        if( applicationConfig == null ) {
            DebugLog.logError("SSOHandler", "Schedule next credential check fail: applicationConfig == null");
            return false;
        }

        // Fail if SSO configuration disable
        String ssoReverifyCredentialValue = applicationConfig.getConfigValue("enableSSOReverifyCredential");
        // Only "Y", in either case, enables the check; a missing value or any other text disables
        // it.
        final boolean ENABLE_PASSWORD_CHECK = (!TextUtils.isEmpty(ssoReverifyCredentialValue) &&
                                               (ssoReverifyCredentialValue.equalsIgnoreCase("Y")));

        String ssoReverifyCredentialPeriodValue = applicationConfig.getConfigValue("ssoReverifyCredentialPeriod");
        // A missing period becomes -1, which disables the check; zero passes the test below and
        // schedules the alarm at the current time.
        long ssoReverifyCredentialPeriod = !TextUtils.isEmpty(ssoReverifyCredentialPeriodValue) ? Long.valueOf(ssoReverifyCredentialPeriodValue) : -1;
        if( !ENABLE_PASSWORD_CHECK || (ssoReverifyCredentialPeriod < 0) ) {
            // SSO: Username/Password Check configuration not enabled:
            DebugLog.logError("SSOHandler", "Schedule next credential check fail: SSO Config disable = " + ENABLE_PASSWORD_CHECK + "/" + ssoReverifyCredentialPeriod);
            return false;
        }

        // SSO: Username/password check is enabled and properly configured, schedule an alarm for the next check
        long nextCheckTime = System.currentTimeMillis() + ssoReverifyCredentialPeriod;

        Date scheduleTime = new Date(nextCheckTime);
        DebugLog.logInfo("SSOHandler", "Schedule next credential check: " +
                                       new SimpleDateFormat("dd/MM/yyyy hh:mm:ss", Locale.getDefault()).format(scheduleTime));
        Bundle bundle = new Bundle();
        // The action is stored under the alarm service's action key so that the alarm's delivery
        // carries ACTION_AUTHENTICATE_USER along with the same action string passed to
        // scheduleAlarm.
        bundle.putString(AdHocAlarmService.Companion.getServiceAction(), ACTION_AUTHENTICATE_USER);
        AdHocAlarmReceiver.Companion.scheduleAlarm(teamworkApplication.getApplicationContext(), AUTHENTICATE_REQUEST_CODE, ACTION_AUTHENTICATE_USER, bundle, nextCheckTime);
        return true;
    }

    /**
     * Starts a check only when the session has no auth token but has both a stored username and a
     * password; otherwise it logs and returns. The result arrives asynchronously in
     * AuthenticateUserTask, so this method returns before the server answers.
     */
    public static void authenticateUserCredential(TeamworkApplication teamworkApplication) {
        // Fail if application is null
        if (teamworkApplication == null) {
            DebugLog.logError("SSOHandler", "Authenticate user credential: teamworkApplication == null");
            return;
        }

        // Fail if no session
        ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(teamworkApplication.getApplicationContext());
        // A session that already holds an auth token skips the password check entirely, as does a
        // session missing either credential.
        if (sessionInfo != null && TextUtils.isEmpty(sessionInfo.getAuthToken()) &&
            !TextUtils.isEmpty(sessionInfo.getUsername()) && !TextUtils.isEmpty(sessionInfo.getPassword())) {
            // Re-authenticate with the stored credentials
            new AuthenticateUserTask(teamworkApplication, sessionInfo.getUsername(), sessionInfo.getPassword()).execute(new Void[0]);
        }
        else {
            DebugLog.logError("SSOHandler", "Authenticate user credential: sessionInfo no valid username/password");
        }
    }
}
