/*
 * Base runnable for one versioned migration step, whose work subclasses put in doMigration. run
 * reports the start, times the step, and on success marks the version done in SessionStore so that
 * createTasks skips it later. It then reports finished whether or not the step threw.
 */
package com.allara.teamwork.migration.adhoc;

import android.content.Context;

import unnamed.SessionStore;

public class MigrationTask implements Runnable {

    protected int version;
    private long startTime;
    private long endTime;
    private boolean finished = false;
    protected Context context;
    protected MigrationTaskListener listener;
    protected boolean enabled = true;

    public MigrationTask(int version, Context context, MigrationTaskListener listener) {
        this.version = version;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onTaskStarted(this);
        }
        startTime = System.currentTimeMillis();
        boolean succeeded = false;
        // Any Exception from doMigration is caught and reported as a failure, and the version is
        // left unmarked.
        try {
            doMigration();
            succeeded = true;
        } catch (Exception ex) {
            if (listener != null) {
                listener.onTaskFailed(this);
            }
        }
        endTime = System.currentTimeMillis();
        // Set before onTaskFinished so the listener's all-finished check counts this task.
        finished = true;
        if (succeeded) {
            SessionStore.setMigrationDone(context, version, true);
        }
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }

    public void doMigration() {

    }

    public int getVersion() {
        return version;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns 0 before run; the value is meaningful only after the task has finished.
     */
    public long getDuration() {
        return endTime - startTime;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
