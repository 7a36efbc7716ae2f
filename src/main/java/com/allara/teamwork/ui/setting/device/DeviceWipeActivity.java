package com.allara.teamwork.ui.setting.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.io.File;

import unnamed.DebugLog;
import unnamed.DeviceUtil;
import unnamed.FileUtil;
import unnamed.ProvisioningUpdater;
import unnamed.SessionStore;

/**
 * Shown when the server ordered this device to be wiped. It deletes the local databases, the
 * account data folder and the stored settings, which also clears the wipe order, and then lets the
 * user go to the login screen.
 */
public class DeviceWipeActivity extends BaseActivity {

    private TextView messageView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wipe);

        messageView = findViewById(R.id.device_wipe_message);
        doneButton = findViewById(R.id.device_wipe_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity(true, true, null);
            }
        });

        if (SessionStore.isNeedWipeDevice(getApplicationContext())) {
            new WipeTask(getApplicationContext()).execute();
        } else {
            showDone();
        }
    }

    private void showDone() {
        messageView.setText(R.string.device_wipe_done);
        doneButton.setVisibility(View.VISIBLE);
    }

    class WipeTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        WipeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            messageView.setText(R.string.device_wipe_in_progress);
            doneButton.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getTeamworkApp().stopConnection();
            getTeamworkApp().closeStores();
            for (String name : context.databaseList()) {
                context.deleteDatabase(name);
            }
            FileUtil.deleteRecursively(new File(ProvisioningUpdater.getRootFolder(context)));
            // Clearing every setting also removes the wipe order; the version code is kept so the
            // next start does not run the upgrade migrations on an empty app.
            SessionStore.clearAllSettings(context);
            SessionStore.setAppVersionCode(context, DeviceUtil.getVersionCode(context));
            DebugLog.logInfo("DeviceWipeActivity", "Device wiped.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showDone();
        }
    }
}
