/*
 * Callbacks a MigrationTask calls on the thread that runs it; the base run never calls
 * onTaskProgress.
 */
package com.allara.teamwork.migration.adhoc;

public interface MigrationTaskListener {
    public void onTaskStarted(MigrationTask task);
    public void onTaskProgress(MigrationTask task, int max, int current);
    public void onTaskFinished(MigrationTask task);
    public void onTaskFailed(MigrationTask task);
}
