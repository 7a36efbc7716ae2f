package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The groups of runtime permissions the app asks for. A kind is granted when every permission
 * of the group is granted.
 */
public enum PermissionKind {
    /**
     * Needed before signing in: the login request carries the device's telephony id, and the
     * account data is kept in the shared storage folder.
     */
    Login,
    Camera,
    Audio,
    Contacts,
    Storage;

    public String[] getPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        switch (this) {
            case Login:
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                addStoragePermission(permissions);
                break;
            case Camera:
                permissions.add(Manifest.permission.CAMERA);
                break;
            case Audio:
                permissions.add(Manifest.permission.RECORD_AUDIO);
                break;
            case Contacts:
                permissions.add(Manifest.permission.READ_CONTACTS);
                break;
            case Storage:
                addStoragePermission(permissions);
                break;
        }
        return permissions.toArray(new String[0]);
    }

    public boolean isGranted(Context context) {
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The storage permission is asked for only up to Android 9. From Android 10 on, apps write to
     * shared storage without it, and it can no longer be granted to apps targeting Android 13 or
     * later.
     */
    private static void addStoragePermission(ArrayList<String> permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
