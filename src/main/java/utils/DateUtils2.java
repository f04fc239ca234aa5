package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date formats that the app stores dates in. */
public final class DateUtils2 {

    /** A calendar day, as stored for once-a-day checks (e.g. coach marks). */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtils2() {
    }

    /** A UTC date in the given pattern, or null when it does not parse. */
    private static Date parseUtc(String date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A UTC date in the given pattern shown as e.g. "1 Jun 2026, 02:30 PM" in local time; unparseable text is shown as is. */
    public static String formatDate(String date, String pattern) {
        Date parsed = parseUtc(date, pattern);
        if (parsed == null) return date;
        return new SimpleDateFormat("d MMM yyyy, hh:mm a", Locale.ENGLISH).format(parsed);
    }

    /** How long ago a UTC date in the given pattern was: "just now", "5 min ago", "3 h ago", "2 d ago", else its date. */
    public static String formatTimeAgo(String date, String pattern) {
        Date parsed = parseUtc(date, pattern);
        if (parsed == null) return date;
        long minutes = (System.currentTimeMillis() - parsed.getTime()) / 60000L;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        if (minutes < 24 * 60) return (minutes / 60) + " h ago";
        if (minutes < 7 * 24 * 60) return (minutes / (24 * 60)) + " d ago";
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(parsed);
    }

    /** A date and time as the coupon screens keep them: "dd/MM/yyyy hh:mm a". */
    public static final String DATE_TIME_FORMAT = "dd/MM/yyyy hh:mm a";
    /** A day as shown, e.g. "1 Jun 2026". */
    public static final String PATTERN_DATE = "d MMM yyyy";
    /** A time of day as shown, e.g. "02:30 PM". */
    public static final String PATTERN_TIME = "hh:mm a";

    /** Shows epoch milliseconds as a local date and time. */
    public static final class DateTimeFormatter {

        private DateTimeFormatter() {
        }

        /** Epoch milliseconds in DATE_TIME_FORMAT, local time. */
        public static String formatDateTime(long millis) {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(new Date(millis));
        }
    }
}
