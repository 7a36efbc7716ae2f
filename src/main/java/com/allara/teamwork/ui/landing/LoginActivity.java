package com.allara.teamwork.ui.landing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import org.json.JSONObject;

import java.util.HashMap;

import unnamed.ApiError;
import unnamed.ApiResponseParser2;
import unnamed.ApiUrls;
import unnamed.AppSettings;
import unnamed.ConnectionProfile;
import unnamed.LoginRequest;
import unnamed.LoginResult;
import unnamed.MessageTextResolver;
import unnamed.PasswordLogin;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.User;
import unnamed.UserSessionHolder;
import unnamed.VersionInfo;

/**
 * Username and password login. A successful login stores the session and user, builds the
 * account's stores, syncs the account, opens the connection and then goes to the main screen.
 * Opened with EXTRA_IS_SWITCH_ACCOUNT it adds another account; EXTRA_SELECTED_CC preselects the
 * organisation whose code is sent as comID.
 */
public class LoginActivity extends BaseActivity implements CcListFragment.OnCcSelectedListener {

    private static final String CC_LIST_TAG = "CcListFragment";

    protected TextView messageView;
    protected TextView ccView;
    protected View ccContainer;
    protected EditText usernameInput;
    protected EditText passwordInput;
    protected Button loginButton;
    protected Button otherAccountButton;
    protected TextView forgotPasswordView;

    protected boolean isSwitchAccount;
    private LandingItem selectedCc;
    private LoginRequest pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        messageView = findViewById(R.id.login_message);
        ccView = findViewById(R.id.login_cc_view);
        ccContainer = findViewById(R.id.login_cc_container);
        usernameInput = findViewById(R.id.login_username_input);
        passwordInput = findViewById(R.id.login_password_input);
        loginButton = findViewById(R.id.login_button);
        otherAccountButton = findViewById(R.id.login_other_account_button);
        forgotPasswordView = findViewById(R.id.login_forgot_password);

        isSwitchAccount = getIntent().getBooleanExtra("EXTRA_IS_SWITCH_ACCOUNT", false);
        String ccJson = getIntent().getStringExtra("EXTRA_SELECTED_CC");
        if (!TextUtils.isEmpty(ccJson)) {
            selectedCc = ServiceLocator.getDataStore().fromJson(ccJson, LandingItem.class);
        }
        showSelectedCc();

        ccView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCcList();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        });
    }

    /**
     * The session states all lead to a login screen, which this is, so only a device wipe or an
     * unsafe device still sends the user elsewhere.
     */
    @Override
    protected void redirectByAppState() {
        switch (getAppState()) {
            case DeviceNeedWipe:
            case DeviceUnsafe:
                super.redirectByAppState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (ccContainer.getVisibility() == View.VISIBLE) {
            ccContainer.setVisibility(View.GONE);
            return;
        }
        if (isSwitchAccount) {
            // The accounts screen stopped the current account's connection before opening this one.
            getTeamworkApp().startConnection(SessionStore.getCurrentSessionInfo(getApplicationContext()));
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    private void showSelectedCc() {
        if (selectedCc != null) {
            ccView.setText(CcListFragment.getDisplayName(selectedCc));
        } else {
            ccView.setText(R.string.login_select_organisation);
        }
    }

    private void toggleCcList() {
        if (ccContainer.getVisibility() == View.VISIBLE) {
            ccContainer.setVisibility(View.GONE);
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CC_LIST_TAG);
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_cc_container, CcListFragment.newInstance(getString(R.string.login_select_organisation)), CC_LIST_TAG)
                    .commit();
        }
        ccContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCcSelected(LandingItem cc) {
        selectedCc = cc;
        showSelectedCc();
        ccContainer.setVisibility(View.GONE);
    }

    private void onLoginClicked() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showMessageDialog(getString(R.string.login_empty_fields));
            return;
        }
        PasswordLogin request = new PasswordLogin(username, password);
        String comId = getComId();
        if (!TextUtils.isEmpty(comId)) {
            request.putParam("comID", comId);
        }
        login(request, false);
    }

    /**
     * The organisation code sent with a password login.
     */
    protected String getComId() {
        return selectedCc != null ? selectedCc.getComId() : null;
    }

    private void openForgotPassword() {
        String url = AppSettings.forgotPasswordPath;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = ApiUrls.buildUrl(url);
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showMessageDialog(getString(R.string.common_application_not_found));
        }
    }

    /**
     * The result arrives in onMessageEvent. The application refuses the login when the login
     * permission is missing.
     */
    protected void login(LoginRequest request, boolean autoLogin) {
        hideKeyboard(passwordInput);
        if (!getTeamworkApp().login(request, true, autoLogin)) {
            showMessageDialog(getString(R.string.login_not_permitted));
            return;
        }
        pendingRequest = request;
        showProgressMessage(getString(R.string.login_in_progress));
    }

    @Override
    public void onMessageEvent(LoginRequest loginRequest, LoginResult loginResult) {
        // Every open screen hears every login; only the one this screen started is handled.
        if (loginRequest == null || loginRequest != pendingRequest) {
            return;
        }
        pendingRequest = null;

        if (loginResult == null || !loginResult.getSuccess()) {
            hideProgress();
            String message;
            if (loginResult != null && loginResult.getUser() instanceof ApiError) {
                message = MessageTextResolver.getMessageText(getApplicationContext(), (ApiError) loginResult.getUser());
            } else {
                message = getString(R.string.login_failed_connection);
            }
            showMessageDialog(message);
            return;
        }

        JSONObject data = loginResult.getData();
        ConnectionProfile profile = ApiResponseParser2.parseConnectionConfig(loginRequest, data);
        User user = ApiResponseParser2.parseUserProfile(data);
        if (profile == null || user == null) {
            hideProgress();
            showMessageDialog(getString(R.string.login_failed_connection));
            return;
        }
        saveSession(profile, user, data);
        startSession(profile, user);
    }

    /**
     * Stores the login's profile and user as the current session, adds them to the accounts, and
     * keeps the terms versions the server sent.
     */
    private void saveSession(ConnectionProfile profile, User user, JSONObject data) {
        TeamworkApplication app = getTeamworkApp();
        SessionStore.setCurrentSessionInfo(getApplicationContext(), profile);
        SessionStore.setCurrentUser(getApplicationContext(), user);
        HashMap<Integer, UserSessionHolder> accounts = SessionStore.getAccountsMap(getApplicationContext());
        accounts.put(profile.getTbId(), new UserSessionHolder(user, profile));
        SessionStore.setAccountsMap(getApplicationContext(), accounts);

        VersionInfo tnc = ApiResponseParser2.parseTermsAndConditions(data);
        if (tnc == null) {
            tnc = ApiResponseParser2.parseTnc(data);
        }
        if (tnc != null) {
            SessionStore.setDisclaimerUrl(getApplicationContext(), tnc.getUrl());
            SessionStore.setDisclaimerVersion(getApplicationContext(), tnc.getVersion());
        }
        VersionInfo acceptedTnc = ApiResponseParser2.parseAcceptedTnc(data);
        if (acceptedTnc != null) {
            SessionStore.setDisclaimerAgreeUrl(getApplicationContext(), acceptedTnc.getUrl());
            SessionStore.setDisclaimerAgreeVersion(getApplicationContext(), acceptedTnc.getVersion());
        }

        // A login with the credentials lifts the lock and needs no further auto-login check.
        SessionStore.setAppInactive(getApplicationContext(), false);
        app.setCheckTime(false);
        app.setPasswordUpdateRequired(user.isRequireUpdatePassword());
    }

    /**
     * Builds the account's stores in the order the application uses at start, then syncs the
     * account and opens the connection (not in push mode, as on service start).
     */
    private void startSession(final ConnectionProfile profile, final User user) {
        final TeamworkApplication app = getTeamworkApp();
        app.closeStores();
        app.initSessionDb(profile);
        app.initMessageSender(profile, app.getService(), app.getConversationDb());
        app.initMessageHandler(profile, app.getService(), app.getGroupDb(), app.getConversationDb());
        app.initMessageDb(profile, app.getService(), app.getFileSync(), app.getConversationDb());
        app.initCacheUpdater(app.getConversationDb(), app.getMessageSync(), app.getGroupDb(), app.getFileSync());
        app.initEventStore(profile);

        updateProgressMessage(getString(R.string.login_syncing));
        app.startSyncAccount(profile, new TeamworkApplication.SyncCallback() {
            @Override
            public void onSyncCompleted(boolean success) {
                if (!SessionStore.isGcmEnableSetting(getApplicationContext())) {
                    app.startConnection(profile);
                }
                hideProgress();
                onSessionStarted(user);
            }
        });
    }

    protected void onSessionStarted(User user) {
        setResult(RESULT_OK);
        if (user.isRequireUpdatePassword()) {
            startChangePasswordFlow();
        } else {
            startMainActivity(true, null, (Intent) getIntent().getParcelableExtra("EXTRA_REDIRECT_INTENT"));
        }
    }

    protected void showMessageDialog(String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
