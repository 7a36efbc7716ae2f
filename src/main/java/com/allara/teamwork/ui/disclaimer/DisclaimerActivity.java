package com.allara.teamwork.ui.disclaimer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import java.util.HashMap;

import unnamed.ApiHelper;
import unnamed.ApiUrls;
import unnamed.BaseAPIResponse;
import unnamed.ConnectionProfile;
import unnamed.MessageTextResolver;
import unnamed.SessionStore;

/**
 * Shows the terms page given as EXTRA_URL. Accepting tells the server and stores EXTRA_VERSION as
 * the accepted version, after which the main screen opens.
 */
public class DisclaimerActivity extends BaseActivity {

    private String url;
    private double version;
    private Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        url = getIntent().getStringExtra("EXTRA_URL");
        version = getIntent().getDoubleExtra("EXTRA_VERSION", 0);

        WebView webView = findViewById(R.id.disclaimer_web_view);
        webView.setWebViewClient(new WebViewClient());
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        acceptButton = findViewById(R.id.disclaimer_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionProfile profile = SessionStore.getCurrentSessionInfo(getApplicationContext());
                if (profile != null) {
                    new AcceptTask(profile).execute();
                }
            }
        });
    }

    /**
     * A linked session with newer terms is sent here, so only the other states redirect.
     */
    @Override
    protected void redirectByAppState() {
        if (getAppState() != TeamworkApplication.SessionState.Linked) {
            super.redirectByAppState();
        }
    }

    class AcceptTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private final ConnectionProfile profile;

        AcceptTask(ConnectionProfile profile) {
            this.profile = profile;
        }

        @Override
        protected void onPreExecute() {
            acceptButton.setEnabled(false);
            showProgress();
        }

        @Override
        protected BaseAPIResponse doInBackground(Void... params) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("clientType", "1");
            parameters.put("appKey", profile.getAppKey());
            parameters.put("token", profile.getTokenValue());
            parameters.put("version", Double.toString(version));
            return ApiHelper.post(ApiUrls.buildUrl(ApiUrls.TNC_ACCEPT), parameters);
        }

        @Override
        protected void onPostExecute(BaseAPIResponse response) {
            hideProgress();
            acceptButton.setEnabled(true);
            if (response != null && response.isSuccess()) {
                SessionStore.setDisclaimerAgreeUrl(getApplicationContext(), url);
                SessionStore.setDisclaimerAgreeVersion(getApplicationContext(), version);
                startMainActivity(true, null, null);
            } else {
                String message = (response != null && response.getError() != null)
                        ? MessageTextResolver.getMessageText(getApplicationContext(), response.getError())
                        : getString(R.string.login_failed_connection);
                new AlertDialog.Builder(DisclaimerActivity.this).setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }
}
