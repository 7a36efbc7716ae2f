/*
 * Moves each account's files from a folder named "Account_<id>" under the storage root into the
 * directory StorageUtils returns for that account. doMigration walks the accounts map from
 * SessionStore and renames one folder per entry. getAccountFolderPath builds the old path and
 * creates that folder if needed, so the rename always has a source.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.migration.adhoc.MigrationTask;
import com.allara.teamwork.migration.adhoc.MigrationTaskListener;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The type Storage folder migration task.
 */
public class StorageFolderMigrationTask extends MigrationTask {

    /**
     * Instantiates a new Storage folder migration task.
     *
     * @param version  the version
     * @param context  the context
     * @param listener the listener
     */
    public StorageFolderMigrationTask(int version, Context context, MigrationTaskListener listener){
        super(version, context, listener);
    }

    /**
     * Get account folder path for migration
     * @param context the context
     * @param accountTbId the tb id
     * @return path for the tb id folder
     */
    public String getAccountFolderPath(Context context, int accountTbId) {
        // For account id 42 this yields the root directory, the platform separator and
        // "Account_42".
        String oldPath = StorageUtils.getRootDir(context) + File.separator + String.format("Account_%s", Integer.toString(accountTbId));
        File accountFolder = new File(oldPath);
        if(!accountFolder.exists()) {
            // mkdir creates only the last path level, and its result is not checked.
            accountFolder.mkdir();
        }
        return oldPath;
    }

    /**
     * Do migration.
     */
    @Override
    public void doMigration() {
        try {
            Map accountsMap = SessionStore.getAccountsMap(this.context);

            Set entrys = accountsMap.entrySet();
            Iterator iterator = entrys.iterator();
            while (iterator.hasNext()) {
                Map.Entry accountMapEntry = (Map.Entry) iterator.next();
                // Map keys must be Integer; any other key type throws, and like any exception here
                // it ends the loop for the remaining accounts.
                int accountTBId = (int) accountMapEntry.getKey();
                UserSessionHolder sessionHolder = (UserSessionHolder) accountMapEntry.getValue();
                DebugLog.logInfo("StorageFolderMigrationTask", "accountTbId: " + accountTBId);

                File oldPath = new File(getAccountFolderPath(this.context, accountTBId));
                String newPath = StorageUtils.getAccountDir(this.context, accountTBId);

                // The boolean returned by renameTo is ignored, so a failed move neither stops the
                // loop nor is logged.
                oldPath.renameTo(new File(newPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
