/*
 * Compares the permissions that the app's manifest requests with what the system has granted.
 * initialize rebuilds a map from each requested permission to whether it is granted, so the map is
 * empty until initialize runs and holds only that moment's state. isEnabled makes the same check
 * without storing anything and is true only when all are granted. canShowBuildInfo reads the
 * application's debuggable flag.
 */
package helpers;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Knows which of the permissions that the app asks for are granted; initialize reads them. */
@Singleton
public class PermissionHelper {

    private final Context context;
    private final Map<String, Boolean> granted = new HashMap<>();

    @Inject
    public PermissionHelper(Context context) {
        this.context = context;
    }

    public void initialize() {
        // Clearing first drops permissions from an earlier run that are no longer requested.
        granted.clear();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions leaves the map empty.
            if (info.requestedPermissions == null) return;
            for (String permission : info.requestedPermissions) {
                granted.put(permission, context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /** Whether every permission that the app asks for is granted. */
    public static boolean isEnabled(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // With nothing requested there is nothing to deny, so the answer is true.
            if (info.requestedPermissions == null) return true;
            for (String permission : info.requestedPermissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package info can't be read, the permissions count as not enabled.
            return false;
        }
    }

    /** The build info screen is for debuggable (development) builds only. */
    public static boolean canShowBuildInfo(Application application) {
        // Nonzero only when the debuggable bit is set in the flags.
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
