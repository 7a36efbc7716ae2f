package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Shared (external) storage state and locations.
 */
public class StorageUtil {

    /**
     * True when shared storage is mounted, read-write or read-only.
     */
    public static boolean isMediaReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Absolute path of the shared storage root.
     */
    public static String getExternalDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Absolute path of the app's own folder on shared storage; the app's internal files folder when
     * shared storage is not available.
     */
    public static String getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
