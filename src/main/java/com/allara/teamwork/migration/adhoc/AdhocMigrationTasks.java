/*
 * Maps app version thresholds to migration tasks and decides which tasks still need to run. A
 * version is selected only when it is above fromVersion and SessionStore has not marked it done.
 * VERSIONS sets both which versions are checked and the order the tasks run in.
 */
package com.allara.teamwork.migration.adhoc;

import android.content.Context;

import java.util.ArrayList;

import unnamed.NotificationSettingMigrationTask;
import unnamed.SessionStore;
import unnamed.StorageFolderMigrationTask;

public class AdhocMigrationTasks {
    public static final int VERSION_200 = 200;
    public static final int VERSION_234 = 234;

    public static final int[] VERSIONS = {VERSION_200, VERSION_234};

    /**
     * Example: with fromVersion 210, version 200 is skipped, and the method returns true only if
     * 234 is not yet marked done.
     */
    public static boolean needsMigration(Context context, int fromVersion) {
        for (int id : VERSIONS) {
            if (id <= fromVersion) {
                continue;
            }
            if (!SessionStore.isMigrationDone(context, id)){
                return true;
            }
        }
        return false;
    }

    public static ArrayList<MigrationTask> createTasks(Context context, int fromVersion, MigrationTaskListener listener) {
        ArrayList<MigrationTask> tasks = new ArrayList<MigrationTask>();
        for (int version : VERSIONS) {
            if (version <= fromVersion) {
                continue;
            }
            if (SessionStore.isMigrationDone(context, version)) {
                continue;
            }

            MigrationTask task = null;
            // A version listed in VERSIONS without a case here adds no task, although
            // needsMigration still reports it as pending.
            switch (version) {
                case VERSION_200:
                    task = new StorageFolderMigrationTask(version, context, listener);
                    tasks.add(task);
                    break;
                case VERSION_234:
                    task = new NotificationSettingMigrationTask(version, context, listener);
                    tasks.add(task);
                    break;
                default:
                    break;
            }
        }

        return tasks;
    }

}
