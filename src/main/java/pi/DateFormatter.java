package pi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats times (ms since the epoch) as text, in the device's locale. */
public final class DateFormatter {

    /** A date with its time as shown to the user, e.g. "05 Mar 2024, 02:30 PM"; formatTime writes it. */
    private static final String DATE_TIME_PATTERN = "dd MMM yyyy, hh:mm a";

    private DateFormatter() {
    }

    public static String getDateTimePattern() {
        return DATE_TIME_PATTERN;
    }

    /** The date and time as shown to the user (getDateTimePattern). */
    public static String formatTime(long timeInMillis) {
        return format(timeInMillis, DATE_TIME_PATTERN);
    }

    public static String format(long timeInMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeInMillis));
    }
}
