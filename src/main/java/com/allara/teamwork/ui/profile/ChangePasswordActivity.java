package com.allara.teamwork.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.ConnectionProfile;
import unnamed.SessionStore;
import unnamed.User;

/**
 * Lets the signed-in user request the password change for the account. EXTRA_MODE 1 is the flow
 * after a login whose user must update the password first; the main screen checks that again when
 * the user continues.
 */
public class ChangePasswordActivity extends BaseActivity {

    public static final int MODE_REQUIRED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        int mode = getIntent().getIntExtra("EXTRA_MODE", 0);
        TextView messageView = findViewById(R.id.change_password_message);
        messageView.setText(mode == MODE_REQUIRED ? R.string.change_password_required_message : R.string.change_password_message);

        findViewById(R.id.change_password_request_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionProfile account = SessionStore.getCurrentSessionInfo(getApplicationContext());
                User user = SessionStore.getCurrentUser(getApplicationContext());
                if (account != null && user != null) {
                    requestPasswordReset(account, user);
                }
            }
        });
        findViewById(R.id.change_password_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainActivity(true, null, null);
            }
        });
    }

    /**
     * A linked session whose password must be updated is sent here, so only the other states
     * redirect.
     */
    @Override
    protected void redirectByAppState() {
        if (getAppState() != TeamworkApplication.SessionState.Linked) {
            super.redirectByAppState();
        }
    }
}
