/*
 * Migration task that is enabled on creation and, when run, logs its version and then blocks the
 * calling thread for five seconds.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.migration.adhoc.MigrationTask;
import com.allara.teamwork.migration.adhoc.MigrationTaskListener;

public class TestMigrationTask extends MigrationTask {

    /**
     * Instantiates a new Test migration task.
     *
     * @param version  the version
     * @param context  the context
     * @param listener the listener
     */
    public TestMigrationTask(int version, Context context, MigrationTaskListener listener){
        super(version, context, listener);
        enabled = true;
    }

    /**
     * Do migration.
     */
    @Override
    public void doMigration() {
        DebugLog.logInfo("MigrationTest", "Migrate with Task: " + this.version);

        try {
            // An interrupt ends the wait early; the exception is printed and the method then
            // returns normally.
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
