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
}
