/*
 * Holds the signed-in user's organisation as Gson reads it from the org-details JSON: identity,
 * feature switches, counts, media and contact settings, payment options and app-update details.
 * Each field is bound to its JSON key by @SerializedName and read back through a getter that
 * returns it unchanged. The class has no setters, so its values come only from parsing. Most
 * switches are int, where a missing key leaves 0. A few are Integer or Boolean, which stay null
 * when the key is missing, so callers must check them before unboxing.
 */
package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import co.valmera.app.data.model.jwplayer.HelpVideoData;

/** The organisation (the institute) that the user belongs to, with its feature flags. */
public class OrganizationDetails {

    /**
     * A primitive int, so an answer without orgId gives 0 rather than null, and that 0 looks the
     * same as a real id of 0.
     */
    @SerializedName("orgId")
    @Expose
    private int orgId;

    @SerializedName("orgCode")
    @Expose
    private String orgCode;

    @SerializedName("orgName")
    @Expose
    private String orgName;

    /** 1: a new test's sections are defined after its time (the create test screen's define-test step). */
    @SerializedName("isDefineTest")
    private int isDefineTest;

    @SerializedName("buildType")
    @Expose
    private int buildType;

    @SerializedName("isNotificationPanel")
    @Expose
    private int isNotificationPanel;

    @SerializedName("isVoiceNotes")
    @Expose
    private int isVoiceNotes;

    /**
     * Boxed, unlike most switches here: a missing key leaves null, and getIsInternational() passes
     * that null on, so reading it as an int without a check throws NullPointerException.
     */
    @SerializedName("isInternational")
    @Expose
    private Integer isInternational;

    /**
     * Boxed like isInternational, with the same null case when the backend leaves the key out.
     */
    @SerializedName("isPaymentEnabled")
    @Expose
    private Integer isPaymentEnabled;

    @SerializedName("isStoreEnabled")
    @Expose
    private int isStoreEnabled;

    @SerializedName("isGroupStudyEnabled")
    @Expose
    private int isGroupStudyEnabled;

    /**
     * Has no initializer, so a missing key leaves null rather than an empty list. The getter hands
     * out this list itself, so a caller's changes are seen by every holder of this object.
     */
    @SerializedName("helpVideos")
    @Expose
    private ArrayList<HelpVideoData> helpVideos;

    @SerializedName("youtubeKey")
    @Expose
    private String youtubeKey;

    @SerializedName("isWatermarkActive")
    @Expose
    private int isWatermarkActive;

    /** The watermark is the org's image (waterMarkUrl) rather than the user's name. */
    @SerializedName("isWatermarkImg")
    @Expose
    private Integer isWatermarkImg;

    @SerializedName("waterMarkUrl")
    @Expose
    private String waterMarkUrl;

    @SerializedName("isWebSocketEnabled")
    @Expose
    private int isWebSocketEnabled;

    @SerializedName("facebookAppId")
    @Expose
    private String facebookAppId;

    @SerializedName("facebookClientToken")
    @Expose
    private String facebookClientToken;

    @SerializedName("totalStudents")
    @Expose
    private int totalStudents;

    /**
     * Kept as the raw JSON string; nothing here parses it as a date, so its format is whatever the
     * backend sends, as with appUsageStartDate below.
     */
    @SerializedName("orgCreatedDate")
    @Expose
    private String orgCreatedDate;

    @SerializedName("totalSignedUp")
    @Expose
    private int totalSignedUp;

    @SerializedName("totalStudyMaterial")
    @Expose
    private int totalStudyMaterial;

    @SerializedName("appUsageStartDate")
    @Expose
    private String appUsageStartDate;

    @SerializedName("youtubeHtml")
    @Expose
    private String youtubeHtml;

    @SerializedName("restrictScreenCast")
    @Expose
    private int restrictScreenCast;

    @SerializedName("currencySymbol")
    @Expose
    private String currencySymbol;

    @SerializedName("isInternationalFormat")
    @Expose
    private int isInternationalFormat;

    @SerializedName("isPostfix")
    @Expose
    private int isPostfix;

    @SerializedName("appIconUrl")
    @Expose
    private String appIconUrl;

    /**
     * Kept as a Gson JsonObject tree rather than a typed model, so its inner keys reach callers
     * unchecked, and a missing key leaves null.
     */
    @SerializedName("contactUs")
    @Expose
    private JsonObject contactUs;

    @SerializedName("sendSmsEnabled")
    @Expose
    private int sendSmsEnabled;

    @SerializedName("isNewStoreUI")
    @Expose
    private int isNewStoreUI;

    @SerializedName("newLoader")
    @Expose
    private int newLoader;

    @SerializedName("isWebStoreEnabled")
    @Expose
    private int isWebStoreEnabled;

    @SerializedName("webStoreUrl")
    @Expose
    private String webStoreUrl;

    @SerializedName("orgAppColor")
    @Expose
    private String orgAppColor;

    @SerializedName("imgMarketing")
    @Expose
    private String imgMarketing;

    @SerializedName("isDiy")
    @Expose
    private int isDiy;

    @SerializedName("isActiveSubscriber")
    @Expose
    private int isActiveSubscriber;

    @SerializedName("isGenericShare")
    @Expose
    private int isGenericShare;

    @SerializedName("newLiveServiceEnabled")
    @Expose
    private int newLiveServiceEnabled;

    /**
     * The only long field, so a number beyond int range still parses here.
     */
    @SerializedName("offlineDeletionOnLogout")
    @Expose
    private long offlineDeletionOnLogout;

    @SerializedName("offlineCheckMaxHours")
    @Expose
    private int offlineCheckMaxHours;

    @SerializedName("canAssignLiveClass")
    @Expose
    private int canAssignLiveClass;

    @SerializedName("isCourseMultipleValidityEnabled")
    @Expose
    private int isCourseMultipleValidityEnabled;

    @SerializedName("allowExceedsCapabilitiesExo")
    @Expose
    private int allowExceedsCapabilitiesExo;

    @SerializedName("countryCode")
    @Expose
    private String countryCode;

    @SerializedName("defaultLanguage")
    @Expose
    private String defaultLanguage;

    @SerializedName("isBatchesEnabled")
    @Expose
    private int isBatchesEnabled;

    @SerializedName("isEnquiryEnabled")
    @Expose
    private int isEnquiryEnabled;

    /**
     * A plain string; comparing it with the installed version is left to whoever reads it, along
     * with apkURL and the force-update switch.
     */
    @SerializedName("latestApkVersion")
    @Expose
    private String latestApkVersion;

    @SerializedName("apkURL")
    @Expose
    private String apkURL;

    @SerializedName("isForceUpdateAPKEnabled")
    @Expose
    private int isForceUpdateAPKEnabled;

    /**
     * None of the getters below derives a value or applies a default; each returns what Gson
     * stored or the field's Java default.
     */
    public int getOrgId() {
        return orgId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getIsDefineTest() {
        return isDefineTest;
    }

    public int getBuildType() {
        return buildType;
    }

    public int getIsNotificationPanel() {
        return isNotificationPanel;
    }

    public int getIsVoiceNotes() {
        return isVoiceNotes;
    }

    /**
     * Can return null (see the field), unlike the int getters around it.
     */
    public Integer getIsInternational() {
        return isInternational;
    }

    public Integer getIsPaymentEnabled() {
        return isPaymentEnabled;
    }

    public int getIsStoreEnabled() {
        return isStoreEnabled;
    }

    public int getIsGroupStudyEnabled() {
        return isGroupStudyEnabled;
    }

    public ArrayList<HelpVideoData> getHelpVideos() {
        return helpVideos;
    }

    public String getYoutubeKey() {
        return youtubeKey;
    }

    public int getIsWatermarkActive() {
        return isWatermarkActive;
    }

    public Integer getIsWatermarkImg() {
        return isWatermarkImg;
    }

    public String getWaterMarkUrl() {
        return waterMarkUrl;
    }

    public int getIsWebSocketEnabled() {
        return isWebSocketEnabled;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getFacebookClientToken() {
        return facebookClientToken;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    public String getOrgCreatedDate() {
        return orgCreatedDate;
    }

    public int getTotalSignedUp() {
        return totalSignedUp;
    }

    public int getTotalStudyMaterial() {
        return totalStudyMaterial;
    }

    public String getAppUsageStartDate() {
        return appUsageStartDate;
    }

    public String getYoutubeHtml() {
        return youtubeHtml;
    }

    public int getRestrictScreenCast() {
        return restrictScreenCast;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public int getIsInternationalFormat() {
        return isInternationalFormat;
    }

    public int getIsPostfix() {
        return isPostfix;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public JsonObject getContactUs() {
        return contactUs;
    }

    public int getSendSmsEnabled() {
        return sendSmsEnabled;
    }

    public int getIsNewStoreUI() {
        return isNewStoreUI;
    }

    public int getNewLoader() {
        return newLoader;
    }

    public int getIsWebStoreEnabled() {
        return isWebStoreEnabled;
    }

    public String getWebStoreUrl() {
        return webStoreUrl;
    }

    public String getOrgAppColor() {
        return orgAppColor;
    }

    public String getImgMarketing() {
        return imgMarketing;
    }

    public int getIsDiy() {
        return isDiy;
    }

    public int getIsActiveSubscriber() {
        return isActiveSubscriber;
    }

    public int getIsGenericShare() {
        return isGenericShare;
    }

    public int getNewLiveServiceEnabled() {
        return newLiveServiceEnabled;
    }

    public long getOfflineDeletionOnLogout() {
        return offlineDeletionOnLogout;
    }

    public int getOfflineCheckMaxHours() {
        return offlineCheckMaxHours;
    }

    public int getCanAssignLiveClass() {
        return canAssignLiveClass;
    }

    public int getIsCourseMultipleValidityEnabled() {
        return isCourseMultipleValidityEnabled;
    }

    public int getAllowExceedsCapabilitiesExo() {
        return allowExceedsCapabilitiesExo;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public int getIsBatchesEnabled() {
        return isBatchesEnabled;
    }

    public int getIsEnquiryEnabled() {
        return isEnquiryEnabled;
    }

    public String getLatestApkVersion() {
        return latestApkVersion;
    }

    public String getApkURL() {
        return apkURL;
    }

    public int getIsForceUpdateAPKEnabled() {
        return isForceUpdateAPKEnabled;
    }

    @SerializedName("helpAndSupport")
    @Expose
    private HelpAndSupport helpAndSupport;

    @SerializedName("privacyPolicyUrl")
    @Expose
    private String privacyPolicyUrl;

    /** Whether the organisation shows the cost of SMS (and the days a recharge lasts). */
    @SerializedName("isSmsCostEnabled")
    @Expose
    private Boolean isSmsCostEnabled;

    /**
     * Returns the boxed Boolean as parsed, which is null when the key is missing; a test such as
     * Boolean.TRUE.equals(getIsSmsCostEnabled()) treats that null as false without unboxing.
     */
    public Boolean getIsSmsCostEnabled() {
        return isSmsCostEnabled;
    }

    /** Whether the organisation's users pay from a wallet (the recharge screen's payment methods). */
    @SerializedName("isWalletEnabled")
    @Expose
    private Boolean isWalletEnabled;

    /**
     * Same null case as getIsSmsCostEnabled(): the key may be missing, which leaves null rather
     * than false.
     */
    public Boolean getIsWalletEnabled() {
        return isWalletEnabled;
    }

    /**
     * Null when the JSON has no helpAndSupport object, so a chained getDeeplink() call needs a
     * check first.
     */
    public HelpAndSupport getHelpAndSupport() {
        return helpAndSupport;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    /** The org's country calling code, digits only (e.g. "91"). */
    @SerializedName("countryISO")
    @Expose
    private String countryISO;

    /** The pattern a mobile number must match, or null. */
    @SerializedName("mobileRegex")
    @Expose
    private String mobileRegex;

    /** Which contact the org saves for a user (AppConstants.UserInfoType). */
    @SerializedName("saveUserInfoType")
    @Expose
    private int saveUserInfoType;

    /**
     * Returned exactly as sent; nothing here strips or checks the digits.
     */
    public String getCountryISO() {
        return countryISO;
    }

    /**
     * Returns the pattern as a string; compiling and matching it, and handling its null case, are
     * left to callers.
     */
    public String getMobileRegex() {
        return mobileRegex;
    }

    /**
     * A primitive int, so a missing key reads as 0.
     */
    public int getSaveUserInfoType() {
        return saveUserInfoType;
    }
}
