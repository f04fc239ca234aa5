package helpers;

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

    /** A class time "HH:mm:ss" (or "HH:mm") as shown to the user, e.g. "02:30 PM"; other text is shown as is. */
    public static String formatTime(String time) {
        Date parsed = parseTime(time);
        return parsed == null ? time : new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(parsed);
    }

    /** A class time "HH:mm:ss" (or "HH:mm") as a date on 1 Jan 1970; null when it does not parse. */
    public static Date parseTime(String time) {
        if (time == null) return null;
        try {
            return new SimpleDateFormat(time.length() > 5 ? "HH:mm:ss" : "HH:mm", Locale.ENGLISH).parse(time);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** A number of one digit with a leading zero, e.g. "7" as "07". */
    public static String pad(String number) {
        return number.length() < 2 ? "0" + number : number;
    }

    /** The same as pad. */
    public static String padWithZero(String number) {
        return pad(number);
    }

    /** The text with insert put in at index. */
    public static String insertTransformation(String text, String insert, int index) {
        return new StringBuilder(text).insert(index, insert).toString();
    }

    /** Whether date is the day before today, both written in pattern; false when either does not parse. */
    public static boolean isYesterday(String pattern, String today, String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTime(format.parse(today));
            day.add(java.util.Calendar.DAY_OF_YEAR, -1);
            return format.format(day.getTime()).equals(format.format(format.parse(date)));
        } catch (java.text.ParseException | NullPointerException e) {
            return false;
        }
    }

    /** The body that asks the backend for count signed upload urls for files of fileType. */
    public static com.google.gson.JsonObject buildUploadRequest(String fileType, int count, boolean isPublic) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("fileType", fileType);
        body.addProperty("count", count);
        body.addProperty("isPublic", isPublic);
        return body;
    }

    // ---- fees

    /** A date in the pattern, in the device's zone. */
    public static String format(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // The backend's ISO pattern ends in a literal 'Z': such dates are written in UTC.
        if (pattern.endsWith("'Z'")) format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * What a fee costs with its tax: fees excluding tax (type 2) get taxValue percent on top, e.g.
     * 1000 at 18 gives 1180; other types are the amount as it is.
     */
    public static double getAmountWithTax(double amount, int taxType, float taxValue) {
        if (taxType == constants.AppConstants.TaxType.FEES_EXCLUDING_TAX.getValue()) {
            return amount + amount * taxValue / 100;
        }
        return amount;
    }

    /** A notification's type as its title shows it (the sender's own words). */
    public static String getNotificationTypeName(android.content.Context context, String type) {
        return type;
    }

    /** A UTC time in the pattern, or null when it does not parse. */
    public static Date parseDate(String date, String pattern) {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
