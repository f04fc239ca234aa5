package utils;

/** Date formats that the app stores dates in. */
public final class DateUtils2 {

    /** A calendar day, as stored for once-a-day checks (e.g. coach marks). */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtils2() {
    }
}
