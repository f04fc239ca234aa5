package constants;

/**
 * The app's fixed values: the backend's codes for user types, yes/no flags and the login state,
 * the retry screen's error codes and the help video types.
 */
public final class AppConstants {

    private AppConstants() {
    }

    public enum PersonType {
        STUDENT(1), PARENT(2), TUTOR(3), GUEST(4);

        private final int value;

        PersonType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Which contact the org saves for a user: a mobile number, an email, or both. */
    public enum UserInfoType {
        MOBILE(0), EMAIL(1), BOTH(2);

        private final int value;

        UserInfoType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A player position that is not known (media3's C.TIME_UNSET). */
    public static final Long PLAYER_POSITION_UNKNOWN = Long.MIN_VALUE + 1;

    public enum IdValue {
        INVALID(-1);

        private final int value;

        IdValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The player's report of a subscriber: a view counted (after five seconds of playing) or a view ended. */
    public enum SubscriberEvent {
        COUNT(1), VIEW(2);

        private final int value;

        SubscriberEvent(int value) {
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

    /** A course content's type: a folder, a video, a document or a test. */
    public enum ContentType {
        FOLDER(1), VIDEO(2), DOCUMENT(3), TEST(4);

        private final int value;

        ContentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LoggedInMode {
        MODE_LOGGED_IN(1), MODE_LOGGED_OUT(0);

        private final int type;

        LoggedInMode(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum ErrorType {
        SOMETHING_WENT_WRONG("something_went_wrong"), INTERRUPTION("interruption"), UPDATE_MODE("update_mode");

        private final String value;

        ErrorType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum HelpVideoType {
        CHAT("CHAT"),
        NOTIFICATION_BOTTOM("NOTIFICATION_BOTTOM"),
        FEE_PAYMENT("FEE_PAYMENT");

        private final String value;

        HelpVideoType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Which of a batch's students a list shows. */
    public enum StudentsType {
        CURRENT("current"), REQUESTED("requested");

        private final String value;

        StudentsType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The kind of a screen a notification can open: URL asks for the address to open. */
    public enum ScreenType {
        URL("URL");

        private final String value;

        ScreenType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The "type" of a push notification, as the intent that opens the app carries it. */
    public enum PushType {
        BATCH_ANNOUNCEMENT("batch_announcement"), OFFLINE_PAY("offline_pay"),
        BATCH_ATTENDANCE("batch_attendance"), CLASS_FEEDBACK("class_feedback"), TEST_MARKS("test_marks"),
        BATCH_TEST("batch_test"), BATCH_TIMING("batch_timing"), NEW_MESSAGE("new_message"),
        RESOURCE_ADDED("resource_added"), NEW_PUSH("new_push");

        private final String value;

        PushType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The home screens' tabs, by the screen name the backend gives them. */
    public enum TabName {
        CHATS("SCREEN_CHATS");

        private final String value;

        TabName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The outcome of the device attestation (DeviceAttestationData.getVerificationStatus). */
    public enum VerificationStatus {
        VERIFIED(1), EMULATOR(2);

        private final int value;

        VerificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A course's tabs, by the names that links use for them. */
    public enum CourseTab {
        OVERVIEW("overview"), CONTENT("content"), LIVE("live"), ANNOUNCEMENTS("announcements"), UPDATES("updates");

        private final String value;

        CourseTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** A course's validity kinds, as its edit screen offers them (their labels). */
    public enum ValidityType {
        SINGLE_VALIDITY("Single validity"), COURSE_WITH_EXPIRY_DATE("Course with expiry date"), LIFETIME_VALIDITY("Lifetime validity"),
        MULTIPLE_VALIDITY("Multiple validity");

        private final String value;

        ValidityType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** What the app bus asks the media player to do (ui.PlayerEvent). */
    public enum PlayerActionType {
        PLAYER_ACTION_PAUSE, PLAYER_ACTION_RESUME, PLAYER_ACTION_STOP
    }

    /** Push notification types (the "type" extra) that the tutor home handles. */
    public enum NotificationType {
        BATCH_REQUEST("BATCH_REQUEST"), SMS_REMINDER("SMS_REMINDER"), FEES_PAID_ONLINE("FEES_PAID_ONLINE"),
        PREMIUM_EXPIRY_REMIND("PREMIUM_EXPIRY_REMIND");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Chat push notification types (the "type" extra). */
    public enum ChatNotificationType {
        NEW_MESSAGE("NEW_MESSAGE");

        private final String value;

        ChatNotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The home's tabs, by the screen names of the bottom tabs. */
    public enum HomeTab {
        HOME("SCREEN_HOME"), BATCHES("SCREEN_BATCHES"), CHATS("SCREEN_CHATS"), TIMETABLE("SCREEN_TIMETABLE"),
        PROFILE("SCREEN_PROFILE"), STORE("SCREEN_STORE");

        private final String value;

        HomeTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The kinds of a profile's tabs (Tab.tabName), as the backend names them. */
    public enum TabType {
        INFO("INFO"), BATCHES("BATCHES"), COURSES("COURSES"), PERFORMANCE("PERFORMANCE"), PAYMENTS("PAYMENTS"),
        ASSIGNMENTS("ASSIGNMENTS"),
        // a batch's tabs (BatchTabsOrderSettings' tabId)
        STUDENTS("STUDENTS"), ATTENDANCE("ATTENDANCE"), ANNOUNCEMENTS("ANNOUNCEMENTS"), TESTS("TESTS"),
        VIDEOS("VIDEOS"), STUDY_MATERIAL("STUDY_MATERIAL"), LIVE_VIDEOS("LIVE_VIDEOS"),
        // a course's tabs (besides its students and announcements)
        CONTENT("CONTENT"), LIVE("LIVE"), UPDATES("UPDATES");

        private final String value;

        TabType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The weekdays' names, as a batch's timings name them (Day). */
    public enum DayName {
        SUNDAY("Sunday"), MONDAY("Monday"), TUESDAY("Tuesday"), WEDNESDAY("Wednesday"),
        THURSDAY("Thursday"), FRIDAY("Friday"), SATURDAY("Saturday");

        private final String dayString;

        DayName(String dayString) {
            this.dayString = dayString;
        }

        public String getDayString() {
            return dayString;
        }
    }

    /** The weekdays' numbers, as java.util.Calendar numbers them (Sunday 1 to Saturday 7). */
    public enum DayNumber {
        SUNDAY(java.util.Calendar.SUNDAY), MONDAY(java.util.Calendar.MONDAY), TUESDAY(java.util.Calendar.TUESDAY),
        WEDNESDAY(java.util.Calendar.WEDNESDAY), THURSDAY(java.util.Calendar.THURSDAY),
        FRIDAY(java.util.Calendar.FRIDAY), SATURDAY(java.util.Calendar.SATURDAY);

        private final int dayNumber;

        DayNumber(int dayNumber) {
            this.dayNumber = dayNumber;
        }

        public int getDayNumber() {
            return dayNumber;
        }
    }

    /** The kinds of thing that live classes belong to. */
    public enum EntityType {
        BATCH(1);

        private final int value;

        EntityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a pick list (SelectActivity's param_add_option_type) picks: a class's subject or faculty, a fee structure. */
    public enum AddOptionType {
        Subject, Faculty, Structure
    }

    /** A conversation's kind, as the chat endpoints send conversationType. */
    public enum ConversationType {
        ONE_TO_ONE(1), GROUP(2), STUDENT_GROUP(3);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ---- fees

    /** How a fee's tax is applied (FeeTransaction.taxType, FeeRecord.taxType). */
    public enum TaxType {
        NO_TAX(0, "No tax"), FEES_INCLUDING_TAX(1, "Fees including tax"), FEES_EXCLUDING_TAX(2, "Fees excluding tax");

        private final int value;
        private final String name;

        TaxType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The type of a value; an unknown value is NO_TAX. */
        public static TaxType valueOfTax(int value) {
            for (TaxType type : values()) {
                if (type.value == value) return type;
            }
            return NO_TAX;
        }
    }

    /** An instalment's state, in the order a status spinner lists them. */
    public enum ActiveStatus {
        ACTIVE(1, "Active", 0), INACTIVE(0, "Inactive", 1);

        private final int value;
        private final String name;
        private final int index;

        ActiveStatus(int value, String name, int index) {
            this.value = value;
            this.name = name;
            this.index = index;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        /** The status of an isActive value; any value but 1 is INACTIVE. */
        public static ActiveStatus findStatusByValue(int value) {
            return value == ACTIVE.value ? ACTIVE : INACTIVE;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Whether the organisation offers EMI (FeeSettings.orgEMIAllowed). */
    public static final class EmiAllowed {
        public static final int DEFAULT = 0;
        public static final int ALLOWED = 1;

        private EmiAllowed() {
        }
    }

    /** The state of the EzCred EMI service (FeeSettings.ezEMIAvailable; -1: not set up). */
    public static final class EzCreditStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
        public static final int DISABLED = 0;
        public static final int ENABLED = 1;

        private EzCreditStatus() {
        }
    }

    /** The GST a taxed fee record is charged under. */
    public enum GstType {
        S_C_GST(0, "SGST + CGST"), IGST(1, "IGST");

        private final int value;
        private final String name;

        GstType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static GstType valueOfGST(int value) {
            return value == IGST.value ? IGST : S_C_GST;
        }
    }

    /** Who pays the online payment's handling fee, in the order a spinner lists them. */
    public enum HandlingFeePayerType {
        BY_STUDENT(0, "Paid by student"), BY_INSTITUTE(1, "Paid by institute");

        private final int index;
        private final String name;

        HandlingFeePayerType(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** When a structure's instalment falls due, counted from the date of joining. */
    public enum TriggerType {
        NUMBER_OF_DAYS_AFTER_DOJ, NUMBER_OF_MONTHS_AFTER_DOJ
    }

    /** How an offline payment was made. */
    public enum PaymentMode {
        CASH("Cash"), CARD("Card"), CHEQUE("Cheque"), DD("DD"), OTHERS("Others");

        private final String name;

        PaymentMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The mode of a name; an unknown name is OTHERS. */
        public static PaymentMode valueOfName(String name) {
            for (PaymentMode mode : values()) {
                if (mode.name.equals(name)) return mode;
            }
            return OTHERS;
        }
    }

    /** An order's status, as the backend reports it. */
    public enum PaymentStatus {
        PENDING("pending"), SUCCESS("success"), FAILURE("failure");

        private final String value;

        PaymentStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The payment gateways a course's order (cart) names. */
    public enum GatewayCode {
        RAZORPAY("RAZORPAY"), TAZAPAY("TAZAPAY"), RAPIDPAY("RAPIDPAY");

        private final String value;

        GatewayCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The apps a course's link is shared to (a share link's type). */
    public enum ShareType {
        WHATSAPP, FACEBOOK, TELEGRAM, LINKEDIN, TWITTER, MOREAPPS
    }

    /** Kinds of course: one course, or a course of several (a course's live classes tab). */
    public enum CourseType {
        SINGLE_COURSE(1), MULTIPLE_COURSE(2);

        private final int value;

        CourseType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A test's kind: a class test held offline (marks entered by the tutor), online, or a practice paper. */
    public enum TestType {
        Offline(1), Online(2), Practice(3);

        private final int value;

        TestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Where an online test's questions come from. */
    public enum OnlineTestType {
        DEFAULT(0), CLP_CMS(1), TB_CMS(2), PRO_PROFS(3);

        private final int value;

        OnlineTestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The screen the CMS test pages ask to return to. */
    public enum TestScreenState {
        TEST_LISTING_SCREEN("TEST_LISTING_SCREEN");

        private final String value;

        TestScreenState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** An attachment's upload state (as the upload dialog reports it). */
    public enum AttachmentStatus {
        NOT_UPLOADED(0), UPLOADED(1), UPLOAD_FAILED(2);

        private final int value;

        AttachmentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A live session's feedback rating (stars). */
    public enum RatingValue {
        ZERO(0f), ONE(1f), TWO(2f), THREE(3f), FOUR(4f), FIVE(5f);

        private final float value;

        RatingValue(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }
}
