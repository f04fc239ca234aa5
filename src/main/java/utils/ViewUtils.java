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

    public static boolean isNonEmpty(String value) {
        return !isEmpty(value);
    }
}
