package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Checks and requests the permission groups of PermissionKind. The request methods return true
 * when the group is already granted; otherwise they ask for the missing permissions (when asked
 * to) and return false, and the caller goes on in onRequestPermissionsResult.
 */
public class PermissionHelper {
    public static final PermissionHelper INSTANCE = new PermissionHelper();

    private PermissionHelper() {
    }

    public boolean isGranted(Context context, PermissionKind kind) {
        return kind.isGranted(context);
    }

    public boolean checkPermission(Context context, PermissionKind kind) {
        return kind.isGranted(context);
    }

    public boolean requestPermission(Activity activity, PermissionKind kind, int requestCode, boolean request) {
        if (kind.isGranted(activity)) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, getMissingPermissions(activity, kind), requestCode);
        }
        return false;
    }

    public boolean checkPermission(Fragment fragment, PermissionKind kind, int requestCode, boolean request) {
        Context context = fragment.requireContext();
        if (kind.isGranted(context)) {
            return true;
        }
        if (request) {
            fragment.requestPermissions(getMissingPermissions(context, kind), requestCode);
        }
        return false;
    }

    private String[] getMissingPermissions(Context context, PermissionKind kind) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : kind.getPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
