/*
 * Runs the version-gated migration tasks that AdhocMigrationTasks builds for the last recorded app
 * version, then opens the main screen. The tasks run one after another on a background thread and
 * report back through the listener callbacks. Once every task is finished, the current version
 * code is saved and the redirect is posted to the main thread, delayed so the screen stays up for
 * at least five seconds of migration time. With no tasks, it redirects immediately without showing
 * a layout.
 */
package com.allara.teamwork.migration.adhoc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.MainActivity;

import java.util.ArrayList;

import unnamed.DebugLog;
import unnamed.DeviceUtil;
import unnamed.SessionStore;

public class AdhocMigrationActivity extends AppCompatActivity implements MigrationTaskListener {

    private ArrayList<MigrationTask> tasks;
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Bound to the main looper, so redirects posted from the worker thread's callbacks run on the
     * UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent();
        // This is the version recorded at the last completed migration. Tasks are built only for
        // versions above it that are not yet marked done.
        int versionCode = SessionStore.getAppVersionCode(getApplicationContext());
        tasks = AdhocMigrationTasks.createTasks(getApplicationContext(), versionCode, this);

        if (tasks == null || tasks.isEmpty()) {
            redirectToMain();
            return;
        }

        setContentView(R.layout.activity_adhoc_migration);
        bindViews();

        // A single thread runs the tasks in list order, so each one starts only after the previous
        // one returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MigrationTask task : tasks) {
                    task.run();
                }
            }
        }).start();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public void onTaskFinished(MigrationTask task) {

        boolean allFinished = true;

        for (MigrationTask task1 : tasks) {
            if (!task1.isFinished()) {
                allFinished = false;
                break;
            }
        }

        if (allFinished) {
            int currentVersionCode = DeviceUtil.getVersionCode(getApplicationContext());
            // The version is recorded once every task has ended, including failed ones, because a
            // task that throws is still marked finished.
            SessionStore.setAppVersionCode(getApplicationContext(), currentVersionCode);
            long migrationTime = 0;
            // The sum covers only task run times. For example, 1500 ms plus 700 ms gives 2200 ms,
            // so the redirect waits 2800 ms.
            for (MigrationTask t : tasks) {
                migrationTime += t.getDuration();
            }

            //Delay the redirect if it's done within five seconds.
            if (migrationTime >= 5000) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        redirectToMain();
                    }
                });
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redirectToMain();
                    }
                }, 5000 - migrationTime);
            }
        }
    }

    @Override
    public void onTaskStarted(MigrationTask task) {

    }

    @Override
    public void onTaskProgress(MigrationTask task, int max, int current) {

    }

    @Override
    public void onTaskFailed(MigrationTask task) {

    }

    private void redirectToMain() {
        DebugLog.logInfo("AdhocMigrationActivity", "Redirect to Main");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
