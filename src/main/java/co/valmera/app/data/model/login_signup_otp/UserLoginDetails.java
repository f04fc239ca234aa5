/*
 * Holds a signed-in user's session data and builds it from server JSON responses. That data is the
 * user, tokens and expiry, organization, settings, permission acceptance and notification count.
 * Gson can fill the fields directly through their serialized names. The static parsers instead
 * read a response's "data" object by hand, pick a Student, Parent, Tutor or Guest subclass from
 * the user's numeric type, and copy the shared fields in through the setters. Each parser returns
 * null when required keys are missing or the type matches no branch, and a few small helpers parse
 * side lists or collapse flag values to YES or NO.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.CaretakerPermissionsModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.common.acceptance.PermissionAcceptance;
import co.valmera.app.data.model.signups.CountryResponse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

import utils.ViewUtils;

import constants.AppConstants;

/**
 * Base type of the role-specific login objects the parsers create; getters return whatever the
 * last setter or Gson wrote, with no copying or validation in between.
 */
public class UserLoginDetails {

    private static final String USER_KEY = "user";
    private static final String ORG_KEY = "organization";
    private static final String TOKEN_KEY = "token";
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String TOKEN_EXPIRY_TIME_KEY = "tokenExpiryTime";
    private static final String USER_SETTINGS_KEY = "userSettings";
    private static final String PERMISSION_ACCEPTANCE_KEY = "acceptance";
    private static final String COUNTRY_KEY = "countryList";
    private static final String NOTIFICATION_COUNT = "notificationCount";
    private static final String USER_CREATED_DATE = "userCreatedDate";

    @SerializedName(USER_KEY)
    @Expose
    private UserBaseModel user;


    @SerializedName(USER_CREATED_DATE)
    @Expose
    private String userCreatedDate;


    @SerializedName(TOKEN_KEY)
    @Expose
    private String token;

    @SerializedName(REFRESH_TOKEN_KEY)
    @Expose
    private String refreshToken;

    @SerializedName(TOKEN_EXPIRY_TIME_KEY)
    @Expose
    private String tokenExpiryTime;

    /**
     * -1 stays in place when Gson builds this object through its no-argument constructor and the
     * JSON has no notificationCount; the static parsers never call setNotificationCount, so
     * objects they build also keep -1.
     */
    @SerializedName(NOTIFICATION_COUNT)
    @Expose
    private int notificationCount = -1;

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    /**
     * Filled by Gson from "organization" or by parseLoginDetails; parseUserDetailsV2 and
     * parseUserDetails never set it, so their results leave it null.
     */
    @SerializedName(ORG_KEY)
    @Expose
    private OrganizationDetails organizationDetails;


    /**
     * Only parseUserDetails sets this, and it may be null there when the response has no
     * "acceptance" object.
     */
    @SerializedName(PERMISSION_ACCEPTANCE_KEY)
    @Expose
    private PermissionAcceptance permissionAcceptance;

    @SerializedName(USER_SETTINGS_KEY)
    @Expose
    private UserSettings userSettings;

    /**
     * Extracts just the user object from a response's data, ignoring tokens and role fields;
     * returns null when either "data" or its "user" key is absent.
     */
    public static UserBaseModel parseUser(JsonObject response){

        if (response.has("data")) {
            JsonObject data = response.getAsJsonObject("data");
            if (data.has(USER_KEY)) {

                return new Gson().fromJson(data.getAsJsonObject(USER_KEY), UserBaseModel.class);
            }
        }
        return null;
    }

    public UserBaseModel getUser() {
        return user;
    }

    public String getUserCreatedDate() {
        return userCreatedDate;
    }

    /**
     * Static counterpart of the getter, used by all three role parsers: returns the date string
     * from the given object, or null both when the key is missing and when it holds JSON null, so
     * callers need no separate presence check.
     */
    public static String getUserCreatedDate(JsonObject data) {
        return (data.has(USER_CREATED_DATE) && !data.get(USER_CREATED_DATE).isJsonNull()) ? data.get(USER_CREATED_DATE).getAsString() : null;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenExpiryTime() {
        return tokenExpiryTime;
    }

    public OrganizationDetails getOrganizationDetails() {
        return organizationDetails;
    }

    public PermissionAcceptance getPermissionAcceptance() {
        return permissionAcceptance;
    }

    public void setOrganizationDetails(OrganizationDetails organizationDetails) {
        this.organizationDetails = organizationDetails;
    }

    public void setPermissionAcceptance(PermissionAcceptance permissionAcceptance) {
        this.permissionAcceptance = permissionAcceptance;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenExpiryTime(String tokenExpiryTime) {
        this.tokenExpiryTime = tokenExpiryTime;
    }

    public void setUser(UserBaseModel user) {
        this.user = user;
    }
    public void setUserCreatedDate(String userCreatedDate) {  this.userCreatedDate = userCreatedDate;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Builds a full login session from a response shaped as data containing user, userSettings,
     * organization, token, refreshToken and tokenExpiryTime plus role keys. Returns null when data
     * is missing, when any of those six keys is absent, or when the user's type equals none of the
     * four PersonType values.
     */
    public static UserLoginDetails parseLoginDetails(JsonObject jsonObject) {
        UserLoginDetails userLoginDetails = null;
        UserBaseModel user;
        UserSettings userSettings;
        OrganizationDetails orgDetails;
        String token;
        String refreshToken;
        String tokenExpiryTime;
        String userCreatedDate;

        // One Gson instance serves every fromJson call below, including the list parsing in the
        // student and parent branches.
        Gson gson = new Gson();

        if (jsonObject.has("data")) {
            JsonObject data = jsonObject.getAsJsonObject("data");
            // All six keys must be present, though each token value may be JSON null;
            // role-specific keys such as "course" or "tutorId" are not checked here, so the chosen
            // branch expects them to exist in data.
            if (data.has(USER_KEY) && data.has(USER_SETTINGS_KEY) &&
                    data.has(ORG_KEY) && data.has(TOKEN_KEY) && data.has(REFRESH_TOKEN_KEY) && data.has(TOKEN_EXPIRY_TIME_KEY)) {

                // Getting out required fields from json
                user = gson.fromJson(data.getAsJsonObject(USER_KEY), UserBaseModel.class);
                userSettings = gson.fromJson(data.getAsJsonObject(USER_SETTINGS_KEY), UserSettings.class);
                // "organization" is the same key as ORG_KEY.
                orgDetails = gson.fromJson(data.getAsJsonObject("organization"), OrganizationDetails.class);
                // A JSON null token becomes a Java null instead of reaching getAsString, which
                // would throw for JsonNull; refreshToken and tokenExpiryTime use the same guard.
                token = data.get(TOKEN_KEY).isJsonNull() ? null : data.get(TOKEN_KEY).getAsString();
                refreshToken = data.get(REFRESH_TOKEN_KEY).isJsonNull() ? null : data.get(REFRESH_TOKEN_KEY).getAsString();
                tokenExpiryTime = data.get(TOKEN_EXPIRY_TIME_KEY).isJsonNull() ? null : data.get(TOKEN_EXPIRY_TIME_KEY).getAsString();
                userCreatedDate = getUserCreatedDate(data);
                // The subclass is chosen by comparing the int type to each PersonType value in
                // turn; the shared setters are repeated inside each branch because the variable is
                // only assigned once the type is known.
                if (user.getType() == AppConstants.PersonType.STUDENT.getValue()) {
                    userLoginDetails = new StudentLoginDetails();
                    userLoginDetails.setUser(user);
                    userLoginDetails.setUserSettings(userSettings);
                    userLoginDetails.setOrganizationDetails(orgDetails);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                    ((StudentLoginDetails)userLoginDetails).setCourse(data.get("course").isJsonNull() ? null : data.get("course").getAsString());
                    ((StudentLoginDetails)userLoginDetails).setInstitution(data.get("institution").isJsonNull() ? null : data.get("institution").getAsString());
                    ((StudentLoginDetails)userLoginDetails).setUserCreatedDate(userCreatedDate);
                    ((StudentLoginDetails) userLoginDetails).setStudentId(!data.get("studentId").isJsonNull() ? data.get("studentId").getAsInt() : -1);
                    // The anonymous TypeToken subclass keeps the ArrayList<UserBaseModel> element
                    // type that erasure would lose, so Gson builds UserBaseModel entries for the
                    // parents list.
                    Type type1 = new TypeToken<ArrayList<UserBaseModel>>() {
                    }.getType();
                    // If "parents" is absent, getAsJsonArray returns null and fromJson returns
                    // null, so the student gets a null parents list rather than an empty one.
                    ArrayList<UserBaseModel> parents = gson.fromJson(data.getAsJsonArray("parents"), type1);
                    ((StudentLoginDetails) userLoginDetails).setParents(parents);
                } else if (user.getType() == AppConstants.PersonType.PARENT.getValue()) {
                    // Parent branch: the same shared fields, plus parentId, which falls back to -1
                    // when JSON null, and the children list.
                    userLoginDetails = new ParentLoginDetails();
                    userLoginDetails.setUser(user);
                    userLoginDetails.setUserSettings(userSettings);
                    userLoginDetails.setOrganizationDetails(orgDetails);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                    ((ParentLoginDetails)userLoginDetails).setUserCreatedDate(userCreatedDate);
                    ((ParentLoginDetails) userLoginDetails).setParentId(!data.get("parentId").isJsonNull() ? data.get("parentId").getAsInt() : -1);
                    // Children are parsed as StudentBaseModel, unlike a student's parents, which
                    // use UserBaseModel.
                    Type type1 = new TypeToken<ArrayList<StudentBaseModel>>() {

                    }.getType();
                    // As with parents, an absent "children" key leaves the list null.
                    ArrayList<StudentBaseModel> children = gson.fromJson(data.getAsJsonArray("children"), type1);
                    ((ParentLoginDetails) userLoginDetails).setChildren(children);
                } else if (user.getType() == AppConstants.PersonType.TUTOR.getValue()) {
                    // Tutor branch: when their JSON values are null, tutorId, experience and
                    // premiumStatus fall back to -1, qualification and premiumType to null, and
                    // premiumExpiry to a null Long.
                    userLoginDetails = new TutorLoginDetails();
                    userLoginDetails.setUser(user);
                    userLoginDetails.setUserSettings(userSettings);
                    userLoginDetails.setOrganizationDetails(orgDetails);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                    ((TutorLoginDetails)userLoginDetails).setUserCreatedDate(userCreatedDate);

                    ((TutorLoginDetails) userLoginDetails).setTutorId(data.get("tutorId").isJsonNull() ? -1 : data.get("tutorId").getAsInt());
                    ((TutorLoginDetails) userLoginDetails).setQualification(data.get("qualification").isJsonNull() ? null : data.get("qualification").getAsString());
                    ((TutorLoginDetails) userLoginDetails).setExperience(data.get("experience").isJsonNull() ? -1 : data.get("experience").getAsInt());
                    ((TutorLoginDetails) userLoginDetails).setPremiumExpiry(data.get("premiumExpiry").isJsonNull() ? null : data.get("premiumExpiry").getAsLong());
                    ((TutorLoginDetails) userLoginDetails).setPremiumStatus(!data.get("premiumStatus").isJsonNull() ? data.get("premiumStatus").getAsInt() : -1);
                    ((TutorLoginDetails) userLoginDetails).setPremiumType(!data.get("premiumType").isJsonNull() ? data.get("premiumType").getAsString() : null);

                } else if (user.getType() == AppConstants.PersonType.GUEST.getValue()) {
                    // The guest id resolves in two steps: a missing key (get returns null) and a
                    // JSON null both give -1, otherwise the int is used, e.g. a guestId of 42
                    // gives 42. Unlike the other roles, the guest receives no settings or created
                    // date here even though both were read above.
                    userLoginDetails = new GuestLoginDetails(data.get("guestId") != null ? !data.get("guestId").isJsonNull() ? data.get("guestId").getAsInt() : -1 : -1);
                    userLoginDetails.setUser(user);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                    userLoginDetails.setOrganizationDetails(orgDetails);
                }
            }
        }
        // Null here means the response did not match the expected shape or role, so callers have
        // to check for it before use.
        return userLoginDetails;
    }

    /**
     * Variant of parseLoginDetails for responses that carry only user and the three token keys:
     * settings and organization are neither required nor read, and permission acceptance is never
     * set. The role branches and their -1 or null fallbacks match parseLoginDetails.
     */
    public static UserLoginDetails parseUserDetailsV2(JsonObject jsonObject) {
        UserLoginDetails userLoginDetails = null;
        UserBaseModel user;
        String token;
        String refreshToken;
        String tokenExpiryTime;
        String userCreatedDate;

        Gson gson = new Gson();

        if (jsonObject.has("data")) {
            JsonObject data = jsonObject.getAsJsonObject("data");
            // Only these four keys are checked; role keys read with get(...).isJsonNull() in the
            // branches are expected to be present in data.
            if (data.has(USER_KEY) &&
                    data.has(TOKEN_KEY) && data.has(REFRESH_TOKEN_KEY) &&
                    data.has(TOKEN_EXPIRY_TIME_KEY)) {

                // Getting out required fields from json
                user = gson.fromJson(data.getAsJsonObject(USER_KEY), UserBaseModel.class);
                token = data.get(TOKEN_KEY).isJsonNull() ? null : data.get(TOKEN_KEY).getAsString();
                refreshToken = data.get(REFRESH_TOKEN_KEY).isJsonNull() ? null : data.get(REFRESH_TOKEN_KEY).getAsString();
                tokenExpiryTime = data.get(TOKEN_EXPIRY_TIME_KEY).isJsonNull() ? null : data.get(TOKEN_EXPIRY_TIME_KEY).getAsString();
                userCreatedDate = getUserCreatedDate(data);
                // Same type dispatch as parseLoginDetails; an unmatched type leaves the result
                // null.
                if (user.getType() == AppConstants.PersonType.STUDENT.getValue()) {
                    userLoginDetails = new StudentLoginDetails();
                    userLoginDetails.setUser(user);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                    ((StudentLoginDetails)userLoginDetails).setCourse(data.get("course").isJsonNull() ? null : data.get("course").getAsString());
                    ((StudentLoginDetails)userLoginDetails).setInstitution(data.get("institution").isJsonNull() ? null : data.get("institution").getAsString());
                    ((StudentLoginDetails)userLoginDetails).setUserCreatedDate(userCreatedDate);
                    ((StudentLoginDetails) userLoginDetails).setStudentId(!data.get("studentId").isJsonNull() ? data.get("studentId").getAsInt() : -1);
                    Type type1 = new TypeToken<ArrayList<UserBaseModel>>() {
                    }.getType();
                    // An absent "parents" array yields a null list here too.
                    ArrayList<UserBaseModel> parents = gson.fromJson(data.getAsJsonArray("parents"), type1);
                    ((StudentLoginDetails) userLoginDetails).setParents(parents);
                } else if (user.getType() == AppConstants.PersonType.PARENT.getValue()) {
                    userLoginDetails = new ParentLoginDetails();
                    userLoginDetails.setUser(user);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                    ((ParentLoginDetails)userLoginDetails).setUserCreatedDate(userCreatedDate);
                    ((ParentLoginDetails) userLoginDetails).setParentId(!data.get("parentId").isJsonNull() ? data.get("parentId").getAsInt() : -1);
                    Type type1 = new TypeToken<ArrayList<StudentBaseModel>>() {

                    }.getType();
                    ArrayList<StudentBaseModel> children = gson.fromJson(data.getAsJsonArray("children"), type1);
                    ((ParentLoginDetails) userLoginDetails).setChildren(children);
                } else if (user.getType() == AppConstants.PersonType.TUTOR.getValue()) {
                    userLoginDetails = new TutorLoginDetails();
                    userLoginDetails.setUser(user);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                    ((TutorLoginDetails)userLoginDetails).setUserCreatedDate(userCreatedDate);

                    ((TutorLoginDetails) userLoginDetails).setTutorId(data.get("tutorId").isJsonNull() ? -1 : data.get("tutorId").getAsInt());
                    ((TutorLoginDetails) userLoginDetails).setQualification(data.get("qualification").isJsonNull() ? null : data.get("qualification").getAsString());
                    ((TutorLoginDetails) userLoginDetails).setExperience(data.get("experience").isJsonNull() ? -1 : data.get("experience").getAsInt());
                    ((TutorLoginDetails) userLoginDetails).setPremiumExpiry(data.get("premiumExpiry").isJsonNull() ? null : data.get("premiumExpiry").getAsLong());
                    ((TutorLoginDetails) userLoginDetails).setPremiumStatus(!data.get("premiumStatus").isJsonNull() ? data.get("premiumStatus").getAsInt() : -1);
                    ((TutorLoginDetails) userLoginDetails).setPremiumType(!data.get("premiumType").isJsonNull() ? data.get("premiumType").getAsString() : null);

                } else if (user.getType() == AppConstants.PersonType.GUEST.getValue()) {
                    // As in parseLoginDetails, a missing or JSON-null guestId gives -1; the guest
                    // also gets no organization, since this parser reads none.
                    userLoginDetails = new GuestLoginDetails(data.get("guestId") != null ? !data.get("guestId").isJsonNull() ? data.get("guestId").getAsInt() : -1 : -1);
                    userLoginDetails.setUser(user);
                    userLoginDetails.setToken(token);
                    userLoginDetails.setRefreshToken(refreshToken);
                    userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
                }
            }
        }
        return userLoginDetails;
    }

    /**
     * Returns the list under data.countryList, or null rather than an empty list when either
     * "data" or the key is missing; an empty JSON array gives an empty list.
     */
    public static ArrayList<CountryResponse> parseCountryList(JsonObject response) {
        ArrayList<CountryResponse> countryResponses = null;
        if (response.has("data")) {
            JsonObject data = response.getAsJsonObject("data");
            if (data.has(COUNTRY_KEY)) {
                // TypeToken keeps the CountryResponse element type so each array entry is built as
                // a CountryResponse.
                Type type = new TypeToken<ArrayList<CountryResponse>>() {
                }.getType();
                countryResponses = new Gson().fromJson(data.getAsJsonArray(COUNTRY_KEY), type);
            }
        }
        return countryResponses;
    }

    /**
     * Collapses the stored count to a flag: only a count exactly equal to YES's value yields YES,
     * and every other number yields NO's value; the argument must be non-null.
     */
    public static int parseNotificationCount(UserLoginDetails response){
        return response.getNotificationCount()== AppConstants.YesNo.YES.getValue() ?
        AppConstants.YesNo.YES.getValue() :
        AppConstants.YesNo.NO.getValue();
    }

    /**
     * Same YES/NO collapse applied to the organization's notification-panel flag, so any value
     * other than YES's becomes NO's value.
     */
    public static int parseIsNotificationEnabled(OrganizationDetails organizationDetails){
        return organizationDetails.getIsNotificationPanel()== AppConstants.YesNo.YES.getValue() ?
        AppConstants.YesNo.YES.getValue() :
        AppConstants.YesNo.NO.getValue();
    }

    /**
     * Same collapse for the organization's voice-notes flag.
     */
    public static int parseIsVoiceNotesEnabled(OrganizationDetails organizationDetails) {
        return organizationDetails.getIsVoiceNotes() == AppConstants.YesNo.YES.getValue() ?
                AppConstants.YesNo.YES.getValue() :
                AppConstants.YesNo.NO.getValue();
    }

    /**
     * Per-user contact preferences read from "userSettings"; each int flag is filled by Gson under
     * the names emails, sms and notifications.
     */
    public class UserSettings {

        @SerializedName("emails")
        @Expose
        public int emails;
        @SerializedName("sms")
        @Expose
        public int sms;
        @SerializedName("notifications")
        @Expose
        public int notifications;

        public int getEmails() {
            return emails;
        }

        public int getSms() {
            return sms;
        }

        public int getNotifications() {
            return notifications;
        }

        public void setEmails(int emails) {
            this.emails = emails;
        }

        public void setNotifications(int notifications) {
            this.notifications = notifications;
        }

        public void setSms(int sms) {
            this.sms = sms;
        }
    }

    /**
     * Parses a profile response nested as data.responseData rather than data. It needs only
     * "user", returns a Student, Parent or Tutor object only when userSettings is present, and
     * returns a guest with or without settings. Tokens are not read, so the result carries none.
     * Returns null for a missing data, responseData or user key, for a non-guest user without
     * settings, or for a type that matches no role.
     */
    public static UserLoginDetails parseUserDetails(JsonObject jsonObject) {
        Gson gson = new Gson();
        if (jsonObject.has("data")) {
            JsonObject data = jsonObject.getAsJsonObject("data");
            if (data.has("responseData")) {
                JsonObject responseData = data.getAsJsonObject("responseData");
                if (responseData.has("user")) {
                    UserBaseModel user = gson.fromJson(responseData.getAsJsonObject("user"), UserBaseModel.class);
                    // Side effect before any role check: the signed-up flag is pushed to the
                    // application's analytics helper for every response that has a user, even one
                    // that ends up returning null.
                    ValmeraApplication.getInstance().getAnalyticsHelper().setSignedUp(ViewUtils.toBoolean(user.getSignedUp()));
                    // Settings and acceptance are optional here, unlike in parseLoginDetails; a
                    // missing key leaves each null, and acceptance can stay null even when
                    // settings exist.
                    UserLoginDetails.UserSettings userSettings = responseData.has("userSettings") ? gson.fromJson(responseData.getAsJsonObject(USER_SETTINGS_KEY), UserSettings.class) : null;
                    PermissionAcceptance permissionAcceptance = responseData.has("acceptance") ? gson.fromJson(responseData.getAsJsonObject(PERMISSION_ACCEPTANCE_KEY),
                            PermissionAcceptance.class) : null;

                    // Without settings the role branches are skipped entirely and control falls
                    // through to the guest check below.
                    if (userSettings!=null) {
                        if (user.getType() == AppConstants.PersonType.STUDENT.getValue()) {
                            StudentLoginDetails studentLoginDetails = new StudentLoginDetails();
                            studentLoginDetails.setUser(user);
                            studentLoginDetails.setUserSettings(userSettings);
                            studentLoginDetails.setPermissionAcceptance(permissionAcceptance);
                            // Student fields come from responseData, not data; course and
                            // institution fall back to null and studentId to -1 when their values
                            // are JSON null.
                            studentLoginDetails.setCourse(responseData.get("course").isJsonNull() ? null : responseData.get("course").getAsString());
                            studentLoginDetails.setInstitution(responseData.get("institution").isJsonNull() ? null : responseData.get("institution").getAsString());
                            studentLoginDetails.setStudentId(!responseData.get("studentId").isJsonNull() ? responseData.get("studentId").getAsInt() : -1);
                            studentLoginDetails.setUserCreatedDate(getUserCreatedDate(responseData));
                            Type type1 = new TypeToken<ArrayList<UserBaseModel>>() {
                            }.getType();
                            // An absent "parents" array leaves the list null, as in the other
                            // parsers.
                            ArrayList<UserBaseModel> parents = gson.fromJson(responseData.getAsJsonArray("parents"), type1);
                            studentLoginDetails.setParents(parents);
                            return studentLoginDetails;
                        } else if (user.getType() == AppConstants.PersonType.PARENT.getValue()) {
                            ParentLoginDetails parentLoginDetails = new ParentLoginDetails();
                            parentLoginDetails.setUser(user);
                            parentLoginDetails.setUserSettings(userSettings);
                            parentLoginDetails.setPermissionAcceptance(permissionAcceptance);
                            // parentId falls back to -1 for a JSON null, matching the other
                            // parsers.
                            parentLoginDetails.setParentId(!responseData.get("parentId").isJsonNull() ? responseData.get("parentId").getAsInt() : -1);
                            parentLoginDetails.setUserCreatedDate(getUserCreatedDate(responseData));
                            Type type1 = new TypeToken<ArrayList<StudentBaseModel>>() {
                            }.getType();
                            // An absent "children" array leaves the list null.
                            ArrayList<StudentBaseModel> children = gson.fromJson(responseData.getAsJsonArray("children"), type1);
                            parentLoginDetails.setChildren(children);
                            return parentLoginDetails;
                        } else if (user.getType() == AppConstants.PersonType.TUTOR.getValue()) {
                            TutorLoginDetails tutorLoginDetails = new TutorLoginDetails();
                            tutorLoginDetails.setUser(user);
                            tutorLoginDetails.setUserSettings(userSettings);
                            tutorLoginDetails.setPermissionAcceptance(permissionAcceptance);
                            // Tutor fields use the same fallbacks as parseLoginDetails; only this
                            // parser also reads isCaretaker, caretakerPermissions and
                            // upgradeToPro.
                            tutorLoginDetails.setTutorId(responseData.get("tutorId").isJsonNull() ? -1 : responseData.get("tutorId").getAsInt());
                            tutorLoginDetails.setQualification(responseData.get("qualification").isJsonNull() ? null : responseData.get("qualification").getAsString());
                            tutorLoginDetails.setExperience(responseData.get("experience").isJsonNull() ? -1 : responseData.get("experience").getAsInt());
                            tutorLoginDetails.setPremiumExpiry(responseData.get("premiumExpiry").isJsonNull() ? null : responseData.get("premiumExpiry").getAsLong());
                            tutorLoginDetails.setPremiumStatus(!responseData.get("premiumStatus").isJsonNull() ? responseData.get("premiumStatus").getAsInt() : -1);
                            tutorLoginDetails.setPremiumType(responseData.get("premiumType").isJsonNull() ? null : responseData.get("premiumType").getAsString());
                            // isCaretaker is passed as a nullable Integer, so a JSON null reaches
                            // the setter as null instead of a -1 fallback.
                            tutorLoginDetails.setIsCaretaker(responseData.get("isCaretaker").isJsonNull() ? null : responseData.get("isCaretaker").getAsInt());
                            tutorLoginDetails.setUserCreatedDate(getUserCreatedDate(responseData));
                            // The permissions object is parsed only when its value is not JSON
                            // null; otherwise the setter is skipped. The key itself must still be
                            // present for get(...) to return an element.
                            JsonObject caretakerPermissionsJson = responseData.get("caretakerPermissions").isJsonNull() ? null : responseData.get("caretakerPermissions").getAsJsonObject();
                            if (caretakerPermissionsJson != null) {
                                tutorLoginDetails.setCaretakerPermissions(new Gson().fromJson(caretakerPermissionsJson, CaretakerPermissionsModel.class));
                            }

                            // Same null-guarded pattern for the upgrade offer: only a non-null
                            // "upgradeToPro" object is turned into an UpgradeToProModel.
                            JsonObject upgradeProModelJson = responseData.get("upgradeToPro").isJsonNull() ? null : responseData.get("upgradeToPro").getAsJsonObject();
                            if (upgradeProModelJson != null) {
                                tutorLoginDetails.setUpgradeToProModel(new Gson().fromJson(upgradeProModelJson, UpgradeToProModel.class));
                            }

                            return tutorLoginDetails;
                        }
                    }
                    // Guests are parsed even when no user settings are present
                    if (user.getType() == AppConstants.PersonType.GUEST.getValue()) {
                        // Reached for guests whether or not settings exist; the guest id uses the
                        // same missing-or-null-gives-minus-one rule as the other parsers.
                        UserLoginDetails userLoginDetails1 = new GuestLoginDetails(responseData.get("guestId") != null ? !responseData.get("guestId").isJsonNull() ? responseData.get("guestId").getAsInt() : -1 : -1);
                        userLoginDetails1.setUser(user);
                        // Settings are attached only when parsed, so a guest from a response
                        // without "userSettings" gets no setUserSettings call.
                        if (userSettings != null) {
                            userLoginDetails1.setUserSettings(userSettings);
                        }
                        return userLoginDetails1;
                    }
                }
            }
        }
        // Reached when a key along data, responseData or user is missing, or when a user is
        // neither a guest nor a matched role with settings.
        return null;
    }
}
