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
}
