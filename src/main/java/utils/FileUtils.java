package utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.text.TextUtils;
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

    /** A file that can be uploaded: from 1 KB to 40 MB. */
    public static boolean isFileValid(java.io.File file) {
        return file.length() >= 1024 && file.length() <= 40L * 1024 * 1024;
    }

    /** The same rule as isFileValid (the answer sheet screen's name for it). */
    public static boolean isSizeValid(java.io.File file) {
        return isFileValid(file);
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

    public static void logException(Exception e) {
        logError(e);
    }

    /** Opens the page in a browser; nothing happens when no app can show it. */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        startIfHandled(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the dialer with the number; nothing happens for an empty number. */
    public static void dialPhone(Context context, String mobile) {
        if (TextUtils.isEmpty(mobile)) return;
        startIfHandled(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
    }

    /** Opens an SMS to the number; nothing happens for an empty number. */
    public static void sendSms(Context context, String mobile) {
        if (TextUtils.isEmpty(mobile)) return;
        startIfHandled(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile)));
    }

    /** Opens an email to the address; nothing happens for an empty address. */
    public static void sendEmail(Context context, String email) {
        if (TextUtils.isEmpty(email)) return;
        startIfHandled(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    private static void startIfHandled(Context context, Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            showToast(context, context.getString(R.string.no_app_to_open));
        }
    }

    public static android.graphics.drawable.Drawable getDrawable(int res, Context context) {
        return androidx.core.content.ContextCompat.getDrawable(context, res);
    }

    /**
     * The days of the timings' day strip: from the reference day (a batch's creation) or today,
     * whichever is first, to the given number of days after today.
     */
    public static java.util.ArrayList<co.valmera.app.data.model.calendarview.VerticalDayModelSelected> getDayList(
            java.util.Calendar today, int daysAhead, java.util.Calendar reference) {
        java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("EEE", java.util.Locale.getDefault());
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        java.util.Calendar day = (java.util.Calendar) (reference.before(today) ? reference : today).clone();
        java.util.Calendar end = (java.util.Calendar) today.clone();
        end.add(java.util.Calendar.DATE, daysAhead);
        java.util.ArrayList<co.valmera.app.data.model.calendarview.VerticalDayModelSelected> days = new java.util.ArrayList<>();
        while (!day.after(end)) {
            days.add(new co.valmera.app.data.model.calendarview.VerticalDayModelSelected(dayFormat.format(day.getTime()),
                    day.get(java.util.Calendar.DATE), dateFormat.format(day.getTime()), false));
            day.add(java.util.Calendar.DATE, 1);
        }
        return days;
    }

    /** A drawable of the app's resources. */
    public static android.graphics.drawable.Drawable loadDrawable(int drawableRes, Context context) {
        return androidx.core.content.ContextCompat.getDrawable(context, drawableRes);
    }

    /** The progress dialog that showProgressDialog shows, until hideProgressDialog. */
    private static ProgressDialog progressDialog;

    /** Shows a progress dialog with the title and message (replacing one already shown). */
    public static void showProgressDialog(Activity activity, String message, String title) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /** Shows a plain progress dialog and hands it back (the caller dismisses it). */
    public static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Copies a text to the clipboard. */
    public static void copyToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", text));
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
    }

    /** An alert with the message and an OK button. */
    public static void showAlertDialog(Activity activity, String message) {
        new androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** The file to upload for a picked photo: the app sends it as it is (it has no image compressor). */
    public static java.io.File prepareForUpload(Context context, java.io.File file) {
        return file;
    }

    /** Whether a file may be uploaded: not empty and at most 40 MB. */
    public static boolean isValidFileSize(java.io.File file) {
        return file.length() >= 1 && file.length() <= 40L * 1024 * 1024;
    }
}
