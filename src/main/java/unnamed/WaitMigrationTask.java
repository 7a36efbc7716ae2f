/*
 * Migration task, disabled on creation, that runs for about ten seconds in 100 steps of 100 ms
 * each and reports progress to the listener after every step.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.migration.adhoc.MigrationTask;
import com.allara.teamwork.migration.adhoc.MigrationTaskListener;

public class WaitMigrationTask extends MigrationTask {

    /**
     * Instantiates a new Wait migration task.
     *
     * @param version  the version
     * @param context  the context
     * @param listener the listener
     */
    public WaitMigrationTask(int version, Context context, MigrationTaskListener listener){
        super(version, context, listener);
        enabled = false;
    }

    /**
     * Do migration.
     */
    @Override
    public void doMigration() {
        int i = 0;
        do {
            // The counter is incremented before the report, so progress goes 1, 2 … 100 and the
            // last report is 100 of 100.
            ++i;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt only shortens the current step; the loop still runs all 100 steps.
                e.printStackTrace();
            }

            // With no listener the task still waits the full time.
            if(listener != null) {
                listener.onTaskProgress(this, i, 100);
            }
        } while (i < 100);
    }
}
