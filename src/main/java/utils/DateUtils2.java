package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

    // ---- fees: dates as the fee screens show them

    /** A day as the fee screens show it, e.g. "10 Dec 2026". */
    public static final String DATE_FORMAT = "dd MMM yyyy";
    public static final String DATE_FORMAT_4 = "dd MMM yyyy";
    public static final String OUTPUT_DATE_FORMAT = "dd MMM yyyy";
    public static final String DISPLAY_DATE_FORMAT = "dd MMM yyyy";
    public static final String DISPLAY_PATTERN = "dd MMM yyyy";

    /** A UTC date in one pattern written in another, in local time; null or unparseable text gives "". */
    public static String getFormattedDate(String date, String inputPattern, String outputPattern) {
        return DateTimeFormatter.formatDate(date, inputPattern, outputPattern);
    }

    /** Converts the backend's UTC dates (and times in ms) to and from the fee screens' patterns. */
    public static final class DateTimeFormatter {

        private DateTimeFormatter() {
        }

        /** A UTC date in inputPattern written in outputPattern, in local time; null or unparseable gives "". */
        public static String formatDate(String date, String inputPattern, String outputPattern) {
            if (date == null) return "";
            Date parsed = parseUtc(date, inputPattern);
            if (parsed == null) return "";
            return new SimpleDateFormat(outputPattern, Locale.ENGLISH).format(parsed);
        }

        public static String convertDateFormat(String date, String inputPattern, String outputPattern) {
            return formatDate(date, inputPattern, outputPattern);
        }

        public static String convert(String date, String inputPattern, String outputPattern) {
            return formatDate(date, inputPattern, outputPattern);
        }

        /** The local calendar at a UTC date in the pattern; now when the date is null or does not parse. */
        public static Calendar parseToCalendar(String date, String pattern) {
            Calendar calendar = Calendar.getInstance();
            Date parsed = date == null ? null : parseUtc(date, pattern);
            if (parsed != null) calendar.setTime(parsed);
            return calendar;
        }

        /** A time in ms written as UTC in the pattern. */
        public static String formatTimestamp(long timeInMillis, String pattern) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(timeInMillis));
        }
    }
}
