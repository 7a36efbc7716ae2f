/*
 * Moves legacy account data into SessionStore once, on the main thread, while a layout is shown,
 * and then opens the next screen. migrateAccounts first tries the encrypted multi-account list
 * from LegacyAccountStore. Only when that yields nothing, and only in one specific application
 * package, does it fall back to AccountStore's single account. Each migrated account has its old
 * per-account conversations database deleted. Afterwards the legacy data folder and preferences
 * are removed, whether or not anything was migrated. openNextScreen goes to session resume when
 * SessionStore holds accounts, else to login, after at least five seconds on screen.
 */
package com.allara.teamwork.migration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.ConnectionProfile;
import unnamed.DebugLog;
import unnamed.FileUtil;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.User;
import unnamed.UserSessionHolder;

public class MigrationActivity extends AppCompatActivity {
    private static final String TAG = "Migration3.0";
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);

        DebugLog.logInfo(TAG, "Migration Start.");
        startTime = System.currentTimeMillis();
        // Runs synchronously inside onCreate, so its duration counts toward the five-second
        // minimum.
        migrateAccounts();
        endTime = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "Migration End.");

        // Example: a 1200 ms migration opens the next screen after 3800 ms more, while 5000 ms or
        // longer opens it immediately.
        long migrationTime = endTime - startTime;
        long delayTime = 5000; //Default delay time 5s
        if (migrationTime >= delayTime) {
            openNextScreen();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openNextScreen();
                }
            }, delayTime - migrationTime);
        }
    }

    private void migrateAccounts() {
        // Null when no list is stored or it could not be decrypted or parsed; an empty list takes
        // the same else branch.
        ArrayList<LegacyAccountStore.LegacyAccount> legacyAccounts = LegacyAccountStore.loadLegacyAccounts(getApplicationContext());
        if (legacyAccounts != null && legacyAccounts.size() > 0) {
            DebugLog.logInfo(TAG, "Legacy Accounts Size: " + legacyAccounts.size());
            //the case for legacy multi-account data
            HashMap<Integer, UserSessionHolder> accounts = new HashMap<>();
            for (LegacyAccountStore.LegacyAccount account : legacyAccounts) {
                // The conversations database name is derived from tbId, for example
                // "12_conversations.db" for id 12.
                final int tbId = account.getTbId();

                //Remove legacy DB (conversations) of this account
                getApplicationContext().deleteDatabase(tbId + "_conversations.db");

                // The legacy list supplies comId and authToken but no app secret, unlike the
                // single-account branch, which passes the app secret and no token.
                ConnectionProfile connProfile = new ConnectionProfile(account.getTbId(), null, account.getComId(), null, account.getUsername(), account.getPassword(), account.getAuthToken(), null, true, null);
                User user = new User(account.getTbId(), account.getUsername(), account.getDisplayName(), account.getAvatarUrl(), 0, null, null, null, false);
                // Password and token are masked in the log; the other fields are logged as they
                // are.
                DebugLog.logInfo(TAG, "Legacy Account = " +
                        "\nTbId: " + account.getTbId() +
                        "\nComId: " + account.getComId() +
                        "\nUsername: " + account.getUsername() +
                        "\nPassword: ***" +
                        "\nAuthToken: ***" +
                        "\nDisplayName: " + account.getDisplayName() +
                        "\nAvatarUrl: " + account.getAvatarUrl() + "\n");
                UserSessionHolder sessionHolder = new UserSessionHolder(user, connProfile);
                // The map is keyed by tbId, so when the legacy list repeats an id, only the last
                // entry with that id is kept.
                accounts.put(account.getTbId(), sessionHolder);
            }

            // The map is stored first and then read back, so the current account is chosen from
            // what SessionStore actually holds.
            SessionStore.setAccountsMap(getApplicationContext(), accounts);

            //restore the account stored as current in the legacy data, or fall back to the first one
            HashMap<Integer, UserSessionHolder> map = SessionStore.getAccountsMap(getApplicationContext());
            if (map != null && map.size() > 0) {
                // TbId marks the account that was current in the legacy data. A value of 0, or an
                // id missing from the map, falls back to an arbitrary entry.
                int legacyTbId = LegacyAccountStore.getTbId(getApplicationContext());
                UserSessionHolder loggedInSession = map.get(legacyTbId);
                if (loggedInSession == null) {
                    Iterator<Map.Entry<Integer, UserSessionHolder>> iterator = map.entrySet().iterator();
                    // HashMap iteration order is unspecified, so the fallback is whichever entry
                    // iterates first, not necessarily the first in the legacy list. The size check
                    // above ensures next() has an element.
                    Map.Entry<Integer, UserSessionHolder> entry = iterator.next();
                    loggedInSession = entry.getValue();
                }
                SessionStore.setCurrentSessionInfo(getApplicationContext(), loggedInSession.getSessionInfo());
                SessionStore.setCurrentUser(getApplicationContext(), loggedInSession.getUser());
            }
        } else {
            //the case for a single legacy account of the partner build
            if (getPackageName().equals("com.allara.teamwork.prudential")) {
                int tbId = AccountStore.getTbId(getApplicationContext());
                String appSecret = AccountStore.getAppSecretKey(getApplicationContext());
                String username = AccountStore.getUsername(getApplicationContext());
                String password = AccountStore.getPassword(getApplicationContext());
                String displayName = AccountStore.getDisplayName(getApplicationContext());
                String avatarUrl = AccountStore.getAvatarUrl(getApplicationContext());
                // tbId, app secret, username and password must all be present. Otherwise nothing
                // is migrated, but the cleanup below still runs. Display name and avatar may be
                // empty.
                if (tbId > 0 && !TextUtils.isEmpty(appSecret) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    //Remove legacy DB (conversations) of this account
                    getApplicationContext().deleteDatabase(tbId + "_conversations.db");

                    ConnectionProfile connProfile = new ConnectionProfile(tbId, appSecret, null, null, username, password, null, null, true, null);
                    // This branch sets the current session and user directly, without the map
                    // round trip used for multiple accounts.
                    SessionStore.setCurrentSessionInfo(getApplicationContext(), connProfile);

                    User user = new User(tbId, username, displayName, avatarUrl, 0, null, null, null, false);
                    SessionStore.setCurrentUser(getApplicationContext(), user);

                    HashMap<Integer, UserSessionHolder> accounts = new HashMap<>();
                    accounts.put(connProfile.getTbId(), new UserSessionHolder(user, connProfile));
                    SessionStore.setAccountsMap(getApplicationContext(), accounts);
                }
            }
        }

        //finally delete legacy preferences and data dir
        File legacyDataDir = new File(LegacyAccountStore.getDataDir(getApplicationContext()));
        // Cleanup runs on every path, so legacy data is removed even when decryption failed and
        // nothing was migrated.
        FileUtil.deleteRecursively(legacyDataDir);
        // Wipes the shared preferences file, removing the keys both legacy stores read.
        LegacyAccountStore.clearPreferences(getApplicationContext());
    }

    private void openNextScreen() {
        // Only the first account in SessionStore's list is passed on, serialized to JSON by the
        // data store.
        ArrayList<UserSessionHolder> accounts = SessionStore.getAccounts(getApplicationContext());
        if (accounts != null && accounts.size() > 0) {
            UserSessionHolder sessionHolder = accounts.get(0);
            Bundle bundle = new Bundle();
            ConnectionProfile sessionInfo = sessionHolder.getSessionInfo();
            User user = sessionHolder.getUser();
            String sessionString = ServiceLocator.getDataStore().toJson(new UserSessionHolder(user, sessionInfo));
            bundle.putString("EXTRA_TB_ACCOUNT", sessionString);
            bundle.putInt("EXTRA_ACTION", 0);

            Intent intent = new Intent(this, SessionInactiveActivity.class);
            // NEW_TASK together with CLEAR_TASK replaces the current task, so Back does not return
            // to the migration screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            // With no migrated accounts, the user is sent to login.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
