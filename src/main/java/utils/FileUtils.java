package utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import co.valmera.app.R;

/** The screens' shared helpers: error logging, progress dialogs, toasts and snackbars. */
public final class FileUtils {

    private FileUtils() {
    }

    public static void logError(Exception e) {
        Log.e("Valmera", "Error: " + e.getMessage(), e);
    }

    /** Shows and returns a "Loading…" dialog that the user cannot cancel. */
    public static ProgressDialog createLoadingDialog(Activity activity) {
        return showDialog(activity, activity.getString(R.string.loading));
    }

    /** Shows and returns a "Please wait…" dialog that the user cannot cancel. */
    public static ProgressDialog createProgressDialog(Activity activity) {
        return showDialog(activity, activity.getString(R.string.please_wait));
    }

    private static ProgressDialog showDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void showSnackbar(Activity activity, View view, String message) {
        Snackbar.make(view != null ? view : activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
