package utils;

/** Small checks on the flags and values that the backend sends. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** A flag is on when it is 1. */
    public static boolean isEnabled(int flag) {
        return flag == 1;
    }

    /** 1 is true, any other value false. */
    public static boolean toBoolean(int flag) {
        return flag == 1;
    }

    public static boolean isTrue(Integer flag) {
        return flag != null && flag == 1;
    }

    public static boolean isFalse(Integer flag) {
        return flag != null && flag == 0;
    }

    public static boolean isYes(Integer flag) {
        return isTrue(flag);
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNullOrZero(Integer value) {
        return value == null || value == 0;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /** A position or id is valid when it is set and not negative. */
    public static boolean isValid(Integer value) {
        return value != null && value >= 0;
    }

    public static boolean exceedsLimit(int count, int limit) {
        return count > limit;
    }

    /** The text with its HTML tags (bold and the like) applied. */
    public static CharSequence formatText(String text) {
        return text == null ? "" : android.text.Html.fromHtml(text);
    }

    /** Whether an object is there (not null). */
    public static boolean isValid(Object value) {
        return value != null;
    }

    /** "true" (any case) is true; anything else, null included, is false. */
    public static boolean stringToBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    public static boolean isTrue(Boolean flag) {
        return Boolean.TRUE.equals(flag);
    }

    /** Whether a text has something in it other than spaces. */
    public static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** Whether a file's MIME type is a PDF. */
    public static boolean isPdfType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(java.util.Locale.ROOT).contains("pdf");
    }

    public static int toVisibility(boolean visible) {
        return visible ? android.view.View.VISIBLE : android.view.View.GONE;
    }

    public static boolean isNonEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNo(Integer flag) {
        return flag != null && flag == 0;
    }

    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /** A number of 10 digits, matching the org's pattern when it has one. */
    public static boolean isValidMobile(String mobile, kotlin.text.Regex regex) {
        if (mobile == null) return false;
        String number = mobile.trim();
        return regex != null ? regex.matches(number) : number.matches("[0-9]{10}");
    }

    public static boolean isValidEmail(String email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Whether a list position is "not found" (below 0). */
    public static boolean isInvalidIndex(int index) {
        return index < 0;
    }

    /** Whether a status flag is active (1). */
    public static boolean isActiveStatus(Integer status) {
        return status != null && status == 1;
    }

    /** Whether a count is there and above the given one. */
    public static boolean hasValue(Integer value, int above) {
        return value != null && value > above;
    }

    public static boolean isNotEmpty(java.util.Collection<?> value) {
        return value != null && !value.isEmpty();
    }

    /** Lets a list inside a scrolling page scroll with the page (false) or on its own. */
    public static void setNestedScrollingEnabled(android.view.View view, boolean enabled) {
        view.setNestedScrollingEnabled(enabled);
    }

    public static void show(android.view.View view) {
        view.setVisibility(android.view.View.VISIBLE);
    }

    public static void hide(android.view.View view) {
        view.setVisibility(android.view.View.GONE);
    }

    /** A web page has loaded: its view takes the focus, so the page gets the keys and taps. */
    public static void handlePageLoaded(android.view.View view) {
        view.requestFocus();
    }

    /** Whether a local path names a file that is on the device. */
    public static boolean hasLocalFile(String path) {
        return path != null && !path.isEmpty() && new java.io.File(path).exists();
    }

    public static boolean isNullOrEmpty(Integer value) {
        return value == null;
    }

    public static boolean isGreaterThan(int value, int limit) {
        return value > limit;
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    /** The status bar's height in pixels (the system's status_bar_height dimension), 0 when unknown. */
    public static int getStatusBarHeight(android.content.res.Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
