/*
 * Builds the app's storage folder paths, creates those folders and names the files placed in them.
 * The Download, DCIM and Pictures folders sit under StorageUtil.getExternalDirectory() when
 * StorageUtil.isMediaReadable() is true, and under the app's internal files directory otherwise.
 * The other folders nest inside these folders or inside getRootDir, getAccountDir and getTempDir
 * from FilePaths. Each getter builds its path, creates the last folder if it is missing and
 * returns the path string, so nested getters create the levels from the outside in. The file
 * factories name files with a type tag and a second-resolution timestamp, and File.createTempFile
 * adds a unique random part.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtils extends FilePaths {
    public static final String TEAMWORK_FOLDER = "Teamwork";
    public static final String DOWNLOAD_FOLDER = "Download";
    public static final String DCIM_FOLDER = "DCIM";
    public static final String PICTURES_FOLDER = "Pictures";
    public static final String BACKUP_FOLDER = "Backup";
    public static final String CACHE_FOLDER = "Cache";
    public static final String NOTIFICATION_FOLDER = "Notification";

    /**
     * The base folder is chosen again on every call, so the returned path can switch between
     * external and internal storage when media readability changes. mkdir makes only the final
     * folder, so the base folder must already exist for this folder to be created.
     */
    public static String getDownloadDir(Context context) {
        String path;
        if (StorageUtil.isMediaReadable()) {
            path = StorageUtil.getExternalDirectory()
                    + File.separator
                    + DOWNLOAD_FOLDER;
        } else {
            path = context.getFilesDir()
                    .getAbsolutePath()
                    + File.separator
                    + DOWNLOAD_FOLDER;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Chooses the base folder the same way as getDownloadDir and ends in the DCIM folder.
     */
    public static String getDcimDir(Context context) {
        String path;
        if (StorageUtil.isMediaReadable()) {
            path = StorageUtil.getExternalDirectory()
                    + File.separator
                    + DCIM_FOLDER;
        } else {
            path = context.getFilesDir()
                    .getAbsolutePath()
                    + File.separator
                    + DCIM_FOLDER;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Chooses the base folder the same way as getDownloadDir; getTeamworkDir nests inside this
     * folder.
     */
    public static String getPicturesDir(Context context) {
        String path;
        if (StorageUtil.isMediaReadable()) {
            path = StorageUtil.getExternalDirectory()
                    + File.separator
                    + PICTURES_FOLDER;
        } else {
            path = context.getFilesDir()
                    .getAbsolutePath()
                    + File.separator
                    + PICTURES_FOLDER;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Calls getPicturesDir first so the Pictures folder exists before its Teamwork child is made,
     * because one mkdir call cannot create both levels.
     */
    public static String getTeamworkDir(Context context) {
        StringBuilder pathBuilder = new StringBuilder(getPicturesDir(context));
        pathBuilder.append(File.separator);
        pathBuilder.append(TEAMWORK_FOLDER);
        String path = pathBuilder.toString();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Backup folder placed directly inside the folder that getRootDir returns.
     */
    public static String getBackupDir(Context context) {
        StringBuilder pathBuilder = new StringBuilder(getRootDir(context));
        pathBuilder.append(File.separator);
        pathBuilder.append(BACKUP_FOLDER);
        String path = pathBuilder.toString();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Returns a path only and creates no file. The name is backup_ plus a yyyy-MM-dd_HHmmss stamp
     * plus .zip, so two calls in the same second give the same path. Locale.ENGLISH keeps the
     * stamp's digits ASCII whatever the device locale is.
     */
    public static String getBackupZipPath(Context context) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss",
                Locale.ENGLISH);
        StringBuilder backupZipBuilder = new StringBuilder(getBackupDir(context));
        backupZipBuilder.append(File.separator);
        backupZipBuilder.append("backup");
        backupZipBuilder.append("_");
        backupZipBuilder.append(simpleDateFormat.format(new Date()));
        backupZipBuilder.append(".zip");
        return backupZipBuilder.toString();
    }

    /**
     * Cache folder inside the folder that getAccountDir returns for accountId.
     */
    public static String getCacheDir(Context context, int accountId) {
        StringBuilder pathBuilder = new StringBuilder(getAccountDir(context, accountId));
        pathBuilder.append(File.separator);
        pathBuilder.append(CACHE_FOLDER);
        String path = pathBuilder.toString();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

    /**
     * Builds the account's Cache/Notification folder; going through getCacheDir creates the Cache
     * level before this one.
     */
    public static String getNotificationDir(Context context, int accountId) {
        StringBuilder pathBuilder = new StringBuilder(getCacheDir(context, accountId));
        pathBuilder.append(File.separator);
        pathBuilder.append(NOTIFICATION_FOLDER);
        String path = pathBuilder.toString();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        // The empty .nomedia file tells the Android media scanner to skip this folder.
        // createNewFile does nothing if the file already exists. Any failure is only printed, so
        // the path is returned either way.
        try {
            file = new File(path, ".nomedia");
            file.createNewFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return path;
    }

    // Image files in the media directories
    public static File createDcimImageFile(Context context) throws IOException {
        // createTempFile puts a random number between IMG and .jpg, so repeated calls never
        // overwrite an earlier file. It throws IOException if the folder could not be created.
        return File.createTempFile("IMG", ".jpg", new File(getDcimDir(context)));
    }

    public static File createTeamworkImageFile(Context context) throws IOException {
        return File.createTempFile("IMG", ".jpg", new File(getTeamworkDir(context)));
    }

    // Files in the temp directory
    public static File createTempImageFile(Context context) throws IOException {
        // Each temp factory builds the name _teamwork_temp_ plus a type tag, an underscore, a
        // yyyyMMdd_HHmmss stamp and a trailing underscore. createTempFile then appends its random
        // number and the suffix.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.ENGLISH);
        StringBuilder fileNameBuilder = new StringBuilder("_teamwork_temp_");
        fileNameBuilder.append("IMG");
        fileNameBuilder.append("_");
        fileNameBuilder.append(simpleDateFormat.format(new Date()));
        fileNameBuilder.append("_");
        return File.createTempFile(fileNameBuilder.toString(), ".jpg", new File(getTempDir(context)));
    }

    public static File createTempVideoFile(Context context) throws IOException {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.ENGLISH);
        StringBuilder fileNameBuilder = new StringBuilder("_teamwork_temp_");
        fileNameBuilder.append("VID");
        fileNameBuilder.append("_");
        fileNameBuilder.append(simpleDateFormat.format(new Date()));
        fileNameBuilder.append("_");
        return File.createTempFile(fileNameBuilder.toString(), ".mp4", new File(getTempDir(context)));
    }

    public static File createTempContactFile(Context context) throws IOException {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.ENGLISH);
        StringBuilder fileNameBuilder = new StringBuilder("_teamwork_temp_");
        fileNameBuilder.append("CON");
        fileNameBuilder.append("_");
        fileNameBuilder.append(simpleDateFormat.format(new Date()));
        fileNameBuilder.append("_");
        return File.createTempFile(fileNameBuilder.toString(), ".vcf", new File(getTempDir(context)));
    }

    /**
     * A null extension makes createTempFile use .tmp as the suffix.
     */
    public static File createTempFile(Context context, String extension) throws IOException {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.ENGLISH);
        StringBuilder fileNameBuilder = new StringBuilder("_teamwork_temp_");
        fileNameBuilder.append("FILE");
        fileNameBuilder.append("_");
        fileNameBuilder.append(simpleDateFormat.format(new Date()));
        fileNameBuilder.append("_");
        return File.createTempFile(fileNameBuilder.toString(), extension, new File(getTempDir(context)));
    }

    /**
     * A non-empty prefix replaces the _teamwork_temp_FILE part, and no trailing underscore is
     * added, so the random number follows the stamp directly. Prefix, underscore and the
     * 15-character stamp add up to at least 17 characters, so createTempFile's three-character
     * minimum for the prefix always holds.
     */
    public static File createPrefixedTempFile(Context context, String prefix, String extension) throws IOException {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.ENGLISH);
        StringBuilder fileNameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(prefix)) {
            fileNameBuilder.append(prefix);
            fileNameBuilder.append("_");
            fileNameBuilder.append(simpleDateFormat.format(new Date()));
        } else {
            fileNameBuilder.append("_teamwork_temp_");
            fileNameBuilder.append("FILE");
            fileNameBuilder.append("_");
            fileNameBuilder.append(simpleDateFormat.format(new Date()));
        }
        return File.createTempFile(fileNameBuilder.toString(), extension, new File(getTempDir(context)));
    }

    /**
     * Cuts the files directory path at its last slash and appends /databases. For example,
     * /data/user/0/pkg/files becomes /data/user/0/pkg/databases. A path with no slash makes
     * lastIndexOf return -1, and substring then throws.
     */
    public static String getDatabasesDir(Context context) {
        String path = context.getFilesDir()
                .getPath();
        String packageName = path.substring(0, path.lastIndexOf("/"));
        return packageName
                + "/databases";
    }
}
