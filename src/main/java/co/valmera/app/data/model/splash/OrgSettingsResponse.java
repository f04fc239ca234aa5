/*
 * Carries the org settings that Gson reads from the backend under "data" before anyone signs in.
 * Every field is a boxed type with no start value, so a key the JSON lacks stays null and its
 * getter hands that null straight back. Callers must check before unboxing, since assigning a null
 * Integer or Long to an int or long throws NullPointerException. There are no setters and the
 * class is not parcelable, so it only carries a parsed response.
 */
package co.valmera.app.data.model.splash;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The org's settings that the login screens need before anyone signs in (which contact to ask
 * for, the country, the time format). The flags are YesNo values, null when the backend omits them.
 */
public class OrgSettingsResponse {

    /**
     * Null when the response has no "data" object, so callers of getData() must check it before
     * reading any setting.
     */
    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    /** The settings themselves. */
    public static class Data {

        /**
         * Gson stores whatever integer the JSON holds, so nothing here keeps these flags to 0 and
         * 1. A reader should test for a known value rather than assume only two states.
         */
        @SerializedName("isEmailRequired")
        @Expose
        private Integer isEmailRequired;

        @SerializedName("isParentLoginAvailable")
        @Expose
        private Integer isParentLoginAvailable;

        @SerializedName("isRetryViaCallEnabled")
        @Expose
        private Integer isRetryViaCallEnabled;

        @SerializedName("isMobileVerificationRequired")
        @Expose
        private Integer isMobileVerificationRequired;

        @SerializedName("saveUserInfoType")
        @Expose
        private Integer saveUserInfoType;

        @SerializedName("isSecondaryVisible")
        @Expose
        private Integer isSecondaryVisible;

        /**
         * Kept as the strings the backend sends; Gson checks no format when parsing them.
         */
        @SerializedName("countryCode")
        @Expose
        private String countryCode;

        @SerializedName("countryISO")
        @Expose
        private String countryISO;

        @SerializedName("timeFormat")
        @Expose
        private String timeFormat;

        /**
         * A Long holds values past the int limit of 2147483647, which an Integer field would fail
         * to parse; it is null when absent.
         */
        @SerializedName("dateTimeStamp")
        @Expose
        private Long dateTimeStamp;

        @SerializedName("isWhatsAppEnabled")
        @Expose
        private Integer isWhatsAppEnabled;

        @SerializedName("toShowAlternateOption")
        @Expose
        private Integer toShowAlternateOption;

        @SerializedName("loginType")
        @Expose
        private Integer loginType;

        @SerializedName("guestLoginEnabled")
        @Expose
        private Integer guestLoginEnabled;

        @SerializedName("isTruecallerEnabled")
        @Expose
        private Integer isTruecallerEnabled;

        @SerializedName("renderUIForOTPLess")
        @Expose
        private Integer renderUIForOTPLess;

        @SerializedName("isSingleImageEnabled")
        @Expose
        private Integer isSingleImageEnabled;

        @SerializedName("loginText")
        @Expose
        private String loginText;

        /**
         * Held as raw text and never compiled here, so an invalid pattern fails only where a
         * caller compiles it. For example, Pattern.compile throws PatternSyntaxException.
         */
        @SerializedName("mobileRegex")
        @Expose
        private String mobileRegex;

        /**
         * Returns the boxed value unchanged, so int x = getIsEmailRequired() on a response without
         * the key throws NullPointerException.
         */
        public Integer getIsEmailRequired() {
            return isEmailRequired;
        }

        public Integer getIsParentLoginAvailable() {
            return isParentLoginAvailable;
        }

        public Integer getIsRetryViaCallEnabled() {
            return isRetryViaCallEnabled;
        }

        public Integer getIsMobileVerificationRequired() {
            return isMobileVerificationRequired;
        }

        public Integer getSaveUserInfoType() {
            return saveUserInfoType;
        }

        public Integer getIsSecondaryVisible() {
            return isSecondaryVisible;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryISO() {
            return countryISO;
        }

        public String getTimeFormat() {
            return timeFormat;
        }

        public Long getDateTimeStamp() {
            return dateTimeStamp;
        }

        public Integer getIsWhatsAppEnabled() {
            return isWhatsAppEnabled;
        }

        public Integer getToShowAlternateOption() {
            return toShowAlternateOption;
        }

        public Integer getLoginType() {
            return loginType;
        }

        public Integer getGuestLoginEnabled() {
            return guestLoginEnabled;
        }

        public Integer getIsTruecallerEnabled() {
            return isTruecallerEnabled;
        }

        public Integer getRenderUIForOTPLess() {
            return renderUIForOTPLess;
        }

        public Integer getIsSingleImageEnabled() {
            return isSingleImageEnabled;
        }

        public String getLoginText() {
            return loginText;
        }

        public String getMobileRegex() {
            return mobileRegex;
        }
    }
}
