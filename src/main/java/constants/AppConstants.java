package constants;

/** The app's fixed values: the backend's codes for user types and yes/no flags. */
public final class AppConstants {

    private AppConstants() {
    }

    public enum PersonType {
        TUTOR(1), STUDENT(2), PARENT(3), GUEST(4);

        private final int value;

        PersonType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum YesNo {
        YES(1), NO(0), INVALID(-1);

        private final int value;

        YesNo(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
