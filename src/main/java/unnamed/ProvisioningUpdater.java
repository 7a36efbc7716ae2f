/*
 * Base for components that apply provisioning results. Subclasses supply applyResult and getName
 * and share static helpers for per-account JSON files. Files live under
 * rootFolderName/Account_<id>/Data, with each missing folder created on the way. That path sits
 * under StorageUtil's external files directory when StorageUtil.isMediaReadable is true, and under
 * internal storage otherwise. One class-wide read-write lock guards every read and write, so reads
 * of any account run together while a write excludes all of them.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ProvisioningUpdater {
    protected Context context;
    /**
     * Created empty for each instance; it is a plain HashMap, so concurrent access needs outside
     * locking.
     */
    protected HashMap<Integer, AtomicBoolean> accountFlags;

    protected ProvisioningUpdater(Context context) {
        this.context = context;
        this.accountFlags = new HashMap<>();
    }

    public abstract Bundle applyResult(Bundle data);
    public abstract String getName();

    public Context getContext() {
        return this.context;
    }

    public static final String intentActionKey = "REALTIME_PROVISIONING_INTENT_ACTION";
    public static final String updateSuccessKey = "UPDATE_SUCCESS";
    public static final String updateResultBundleKey = "UPDATE_RESULT_BUNDLE";
    public static final String extraIsFullSync = "EXTRA_IS_FULL_SYNC";
    public static final String extraSessionInfo = "EXTRA_SESSION_INFO";
    public static final String extraProvisionJson = "EXTRA_PROVISION_JSON";

    /**
     * The success flag starts false, so a result reports failure unless a caller later stores true
     * under updateSuccessKey.
     */
    public static Bundle buildResultBundle(String intentAction) {
        Bundle result = new Bundle();
        result.putString(ProvisioningUpdater.intentActionKey, intentAction);
        result.putBoolean(ProvisioningUpdater.updateSuccessKey, false);
        return result;
    }

    /*----------------Read & Write---------------------------*/
    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Static, so the lock is shared across all subclasses, accounts and file names rather than
     * held per file.
     */
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();
    /**
     * Parses the file as UTF-8 JSON into the given type through the shared store. The cast to T is
     * unchecked, so a type mismatch surfaces at the caller. Any exception, including a missing
     * file, yields null.
     */
    public static <T> T readAccountFile(Context context, int userId, String fileName, Type type) {
        T content = null;

        readLock.lock();
        try {
            File file = new File(resolveAccountFilePath(context, userId, fileName));
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            content = (T) StoreHolder.getStore().fromJson(bufferedReader, type);

            fileInputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            readLock.unlock();
        }

        return content;
    }

    /**
     * Serializes content and overwrites the file from the start, since FileOutputStream truncates
     * by default. Returns true after a full write and false on IOException; other runtime
     * exceptions still propagate once the lock is released.
     */
    public static boolean writeAccountFile(Context context, int userId, Object content, String fileName) {
        writeLock.lock();
        try {
            // Inside the try, so the lock is released even when serialization throws.
            String json = StoreHolder.getStore().toJson(content);
            File file = new File(resolveAccountFilePath(context, userId, fileName));
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(json.getBytes("UTF-8"));
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }

        return false;
    }

    private String accountFilePath(int userId, String fileName) {
        String dataFolderPath = ProvisioningUpdater.getDataFolder(this.context, userId);
        String filePath = dataFolderPath + File.separator + fileName;

        return filePath;
    }

    /**
     * Calls getDataFolder, so resolving a path also creates any missing folders; user 12 and file
     * a.json map to <root>/Account_12/Data/a.json.
     */
    private static String resolveAccountFilePath(Context context, int userId, String fileName) {
        String dataFolderPath = ProvisioningUpdater.getDataFolder(context, userId);
        String filePath = dataFolderPath + File.separator + fileName;

        return filePath;
    }

    /*---------------Folder Structure-----------------------*/
    public static final String rootFolderName = "Teamwork3.0";
    public static final String accountFolderFormat = "Account_%s";
    public static final String dataFolderName = "Data";

    /**
     * mkdir creates only the last folder and its result is ignored, so the path is returned even
     * if creation failed.
     */
    public static String getRootFolder(Context context) {
        String tbfolder = null;
        File rootfolder = null;
        if (StorageUtil.isMediaReadable()) {
            tbfolder = StorageUtil.getExternalFilesDir(context) + File.separator + rootFolderName;
            rootfolder = new File(tbfolder);
        }
        else {
            tbfolder = context.getFilesDir().getAbsolutePath() + File.separator + rootFolderName;
            rootfolder = new File(tbfolder);
        }

        if (!rootfolder.exists()) {
            rootfolder.mkdir();
        }
        return tbfolder;
    }

    public static String getAccountFolder(Context context, int userId) {
        // userId is formatted as a decimal string, so -3 yields Account_-3.
        String accountfolderPath = getRootFolder(context) + File.separator + String.format(accountFolderFormat, Integer.toString(userId));
        File accountFolder = new File(accountfolderPath);

        if (!accountFolder.exists()) {
            accountFolder.mkdir();
        }
        return accountfolderPath;
    }

    /**
     * Walks the root, account and data folders in turn; the order matters because each mkdir
     * creates only one level.
     */
    public static String getDataFolder(Context context, int userId) {
        String dataFolderPath = getAccountFolder(context, userId) + File.separator + dataFolderName;
        File dataFolder = new File(dataFolderPath);

        if (!dataFolder.exists()) {
            dataFolder.mkdir();
        }
        return dataFolderPath;
    }
}
