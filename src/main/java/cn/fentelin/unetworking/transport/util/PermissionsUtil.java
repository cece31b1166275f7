/*
 * Checks runtime permissions and asks only for those not yet granted. Both check-and-request
 * methods return true at once when nothing is missing. Otherwise they start the system request and
 * return false. The answer arrives later in the caller's onRequestPermissionsResult under the same
 * request code, where checkPermissionsResult reads it.
 */
package cn.fentelin.unetworking.transport.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: true when all are granted, otherwise asks for the missing ones.
 */
public class PermissionsUtil {

    public static boolean checkAndRequestPermission(Activity activity, int requestCode, String... permissions) {
        String[] missing = missing(activity, permissions);
        if (missing.length == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing, requestCode);
        return false;
    }

    public static boolean checkAndRequestPermission(Fragment fragment, int requestCode, String... permissions) {
        // requireContext throws when the fragment is not attached, so call this only while it is
        // attached.
        String[] missing = missing(fragment.requireContext(), permissions);
        if (missing.length == 0) {
            return true;
        }
        fragment.requestPermissions(missing, requestCode);
        return false;
    }

    /** Whether every permission of onRequestPermissionsResult was granted. */
    public static boolean checkPermissionsResult(int[] grantResults) {
        // A null or empty result array counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static String[] missing(Context context, String... permissions) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            // Example: with camera granted and storage not, only storage is returned. An empty
            // permissions list gives an empty array, so the caller returns true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list.toArray(new String[0]);
    }
}
