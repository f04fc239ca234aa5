package utils;

import android.util.Log;

/** The app's debug log. */
public final class AppLogger {

    private AppLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /** Logs an error. */
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /** Logs an exception with a message. */
    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
