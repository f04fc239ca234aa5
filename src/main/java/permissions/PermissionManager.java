package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks the system for runtime permissions and reports the answer: which were granted, which
 * denied, and which of those the user blocked for good ("don't ask again", no rationale to show).
 * The activity passes its onRequestPermissionsResult on to {@link #onRequestPermissionsResult}.
 */
public final class PermissionManager {

    /** Gets the answer: granted, denied, permanently denied, and every permission asked for. */
    public interface Callback {
        void onComplete(ArrayList<AppPermission> granted, ArrayList<AppPermission> denied,
                        ArrayList<AppPermission> permanentlyDenied, ArrayList<AppPermission> all);
    }

    /** One request: its permissions and its callback; start() sends it. */
    public static final class Request {
        private final AppPermission[] permissions;
        private Callback callback;

        private Request(AppPermission[] permissions) {
            this.permissions = permissions;
        }

        public Request onComplete(Callback callback) {
            this.callback = callback;
            return this;
        }

        /** Answers at once when everything is granted already; otherwise asks the system. */
        public void start(Activity activity) {
            ArrayList<AppPermission> missing = new ArrayList<>();
            for (AppPermission permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission.toString()) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                complete(activity, new String[0], new int[0]);
                return;
            }
            int requestCode = getInstance().nextRequestCode();
            getInstance().pending.put(requestCode, this);
            String[] names = new String[missing.size()];
            for (int i = 0; i < names.length; i++) names[i] = missing.get(i).toString();
            ActivityCompat.requestPermissions(activity, names, requestCode);
        }

        private void complete(Activity activity, String[] names, int[] results) {
            ArrayList<AppPermission> granted = new ArrayList<>();
            ArrayList<AppPermission> denied = new ArrayList<>();
            ArrayList<AppPermission> permanentlyDenied = new ArrayList<>();
            for (AppPermission permission : permissions) {
                int index = Arrays.asList(names).indexOf(permission.toString());
                boolean isGranted = index >= 0
                        ? results[index] == PackageManager.PERMISSION_GRANTED
                        : ContextCompat.checkSelfPermission(activity, permission.toString()) == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.toString())) {
                        permanentlyDenied.add(permission);
                    }
                }
            }
            if (callback != null) {
                callback.onComplete(granted, denied, permanentlyDenied, new ArrayList<>(Arrays.asList(permissions)));
            }
        }
    }

    /** Request codes of this manager; an activity's own codes stay below this range. */
    private static final int FIRST_REQUEST_CODE = 0x7000;
    private static PermissionManager instance;

    private final SparseArray<Request> pending = new SparseArray<>();
    private int lastRequestCode = FIRST_REQUEST_CODE;

    private PermissionManager() {
    }

    public static synchronized PermissionManager getInstance() {
        if (instance == null) instance = new PermissionManager();
        return instance;
    }

    public Request request(AppPermission... permissions) {
        return new Request(permissions);
    }

    private int nextRequestCode() {
        lastRequestCode = lastRequestCode >= 0xFFFF ? FIRST_REQUEST_CODE : lastRequestCode + 1;
        return lastRequestCode;
    }

    /** Hands the system's answer to the request that asked; other request codes are ignored. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager manager = getInstance();
        Request request = manager.pending.get(requestCode);
        if (request == null) return;
        manager.pending.remove(requestCode);
        request.complete(activity, permissions, grantResults);
    }
}
