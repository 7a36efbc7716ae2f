package com.allara.teamwork.ui.landing;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.allara.teamwork.R;

import unnamed.ConnectionProfile;
import unnamed.LoginRequest;
import unnamed.PasswordLogin;
import unnamed.ServiceLocator;
import unnamed.TokenLogin;
import unnamed.User;
import unnamed.UserSessionHolder;

/**
 * Signs in again to one known account, given as EXTRA_TB_ACCOUNT (a stored user and profile as
 * JSON). EXTRA_ACTION tells why: 0 the account is to be resumed (also when its password must be
 * updated), 1 its session became invalid, 2 the user switches to it. With action 1,
 * EXTRA_FLAG_ALERT_SESSION_INVALID shows the session-invalid alert and EXTRA_FLAG_AUTO_LOGIN signs
 * in with the stored credentials at once; a switch always tries the stored credentials first.
 */
public class SessionInactiveActivity extends LoginActivity {

    public static final int ACTION_RESUME = 0;
    public static final int ACTION_SESSION_INVALID = 1;
    public static final int ACTION_SWITCH_ACCOUNT = 2;

    private ConnectionProfile account;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String accountJson = getIntent().getStringExtra("EXTRA_TB_ACCOUNT");
        UserSessionHolder holder = null;
        if (!TextUtils.isEmpty(accountJson)) {
            holder = ServiceLocator.getDataStore().fromJson(accountJson, UserSessionHolder.class);
        }
        if (holder == null || holder.getSessionInfo() == null) {
            startLoginActivity(true, true, null);
            return;
        }
        account = holder.getSessionInfo();
        user = holder.getUser();

        int action = getIntent().getIntExtra("EXTRA_ACTION", ACTION_RESUME);
        String name = getAccountName();

        ccView.setVisibility(View.GONE);
        usernameInput.setText(!TextUtils.isEmpty(account.getUsername()) ? account.getUsername() : (user != null ? user.getUsername() : ""));
        usernameInput.setEnabled(false);
        messageView.setVisibility(View.VISIBLE);
        switch (action) {
            case ACTION_SESSION_INVALID:
                messageView.setText(getString(R.string.session_inactive_message_invalid, name));
                break;
            case ACTION_SWITCH_ACCOUNT:
                messageView.setText(getString(R.string.session_inactive_message_switch, name));
                break;
            default:
                messageView.setText(getString(R.string.session_inactive_message_resume, name));
                break;
        }
        otherAccountButton.setVisibility(View.VISIBLE);
        otherAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity(true, true, null);
            }
        });

        if (savedInstanceState != null) {
            return;
        }
        if (action == ACTION_SESSION_INVALID) {
            if (getIntent().getBooleanExtra("EXTRA_FLAG_ALERT_SESSION_INVALID", false)) {
                new AlertDialog.Builder(this).setMessage(R.string.session_invalid)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            if (getIntent().getBooleanExtra("EXTRA_FLAG_AUTO_LOGIN", false)) {
                loginWithStoredCredentials();
            }
        } else if (action == ACTION_SWITCH_ACCOUNT) {
            loginWithStoredCredentials();
        }
    }

    private String getAccountName() {
        if (user != null && !TextUtils.isEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        if (user != null && !TextUtils.isEmpty(user.getUsername())) {
            return user.getUsername();
        }
        return account.getUsername() != null ? account.getUsername() : "";
    }

    /**
     * Uses the stored auth token, or else the stored username and password; with neither the user
     * types the password.
     */
    private void loginWithStoredCredentials() {
        LoginRequest request = null;
        if (!TextUtils.isEmpty(account.getAuthToken())) {
            request = new TokenLogin(account.getAuthToken());
        } else if (!TextUtils.isEmpty(account.getUsername()) && !TextUtils.isEmpty(account.getPassword())) {
            request = new PasswordLogin(account.getUsername(), account.getPassword());
        }
        if (request == null) {
            return;
        }
        if (!TextUtils.isEmpty(account.getComId())) {
            request.putParam("comID", account.getComId());
        }
        login(request, true);
    }

    @Override
    protected String getComId() {
        return account != null ? account.getComId() : null;
    }
}
