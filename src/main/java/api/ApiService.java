package api;

import co.valmera.app.data.model.base.UserSettingsModel;
import co.valmera.app.data.model.chatV2.CategoryResponseModel;
import co.valmera.app.data.model.chatV2.SaveCategoriesResponseModel;
import androidx.lifecycle.LiveData;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import co.valmera.app.data.model.base.AuthTokenModel;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.BlockedPackagesResponse;
import co.valmera.app.data.model.base.ForceUpdateModel;
import co.valmera.app.data.model.base.UserDetailsResponse;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.login_signup_otp.GenerateOtp;
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.splash.OrgSettingsResponse;
import co.valmera.app.data.network.retrofit.ApiResult;
import constants.AppConstants;
import io.reactivex.Observable;
import co.valmera.app.data.model.chatV2.ConversationDetailsModel;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.TutorListModel;

/**
 * The data manager: the app's one access to its stored session and settings (the valmera_pref
 * SharedPreferences) and to the backend.
 * <p>
 * The screens were written against two naming generations (BaseViewModel and BasePresenter), so
 * several values and calls have two or three names; the extra names are default methods that
 * delegate to the main one.
 */
public interface ApiService {

    // ---- tokens and login state

    String getAccessToken();

    void setAccessToken(String token);

    default String getToken() {
        return getAccessToken();
    }

    default void setToken(String token) {
        setAccessToken(token);
    }

    String getRefreshToken();

    void setRefreshToken(String refreshToken);

    String getTokenExpiryTime();

    void setTokenExpiryTime(String tokenExpiryTime);

    /** The FCM token the backend has accepted for this device; null until it has. */
    void setPushToken(String pushToken);

    default void setDeviceToken(String deviceToken) {
        setPushToken(deviceToken);
    }

    String getGuestToken();

    /** A LoggedInMode type. */
    int getLoggedInMode();

    void setLoggedInMode(AppConstants.LoggedInMode mode);

    default int getCurrentUserLoggedInMode() {
        return getLoggedInMode();
    }

    /** YesNo.YES when logging out must forget every saved login. */
    int getLoginModeFlag();

    Integer getLoginId();

    // ---- clearing

    /** Removes the session's tokens, user, role ids and org details; keeps the saved logins. */
    void clearAuth();

    default void clearUserData() {
        clearAuth();
    }

    /** Removes all the previous user's session (clearAuth's values and the per-user leftovers). */
    void clearSession();

    default void clearPreferences() {
        clearSession();
    }

    /** Removes the previous user's leftovers (cache, tax, selections, counts) but not the new login. */
    void resetSession();

    void saveCredentials(String name, String mobile, String email);

    default void saveLastLoginDetails(String name, String email, String phone) {
        saveCredentials(name, phone, email);
    }

    void clearSavedLogins();

    void removeSavedLogin(int userId);

    HashMap<String, Object> getCache();

    void setCache(HashMap<String, Object> cache);

    // ---- user

    int getUserId();

    void setUserId(int userId);

    int getUserType();

    void setUserType(int userType);

    default int getPersonType() {
        return getUserType();
    }

    /** The first user id ever stored on this device; logout does not clear it. */
    int getSavedUserId();

    void setSavedUserId(int userId);

    /** The user who logged out last, while the next login may still be a different user. */
    int getPreviousUserId();

    void setPreviousUserId(int userId);

    /** The display name, else the saved login's name (after a logout). */
    String getUserName();

    void setUserName(String name);

    /** The stored display name only. */
    String getUserNameValue();

    String getUserNameFull();

    /** The tab the live session was on when it started. */
    String getSelectedTabKey();

    void setSelectedTabKey(String tabKey);

    void setUserNameFull(String name);

    /** The display image, else the backend's image URL. */
    String getUserImage();

    void setUserImage(String image);

    /** The stored display image only. */
    String getUserImageValue();

    String getUserImageUrl();

    void setUserImageUrl(String imageUrl);

    /** The user's email, else the saved login's email (after a logout). */
    String getUserEmail();

    void setUserEmail(String email);

    /** The stored email only. */
    String getUserEmailValue();

    default String getEmail() {
        return getUserEmail();
    }

    /** The user's mobile ("+" and the number), else the saved login's mobile (after a logout). */
    String getUserMobile();

    void setUserMobile(String mobile);

    /** The stored mobile only. */
    String getUserMobileValue();

    default String getMobile() {
        return getUserMobile();
    }

    default String getUserPhone() {
        return getUserMobile();
    }

    String getUserDob();

    void setUserDob(String dob);

    String getUserBio();

    void setUserBio(String bio);

    void setUserCreatedDate(String createdDate);

    void setRenewalPending(int renewalPending);

    void setSubAdmin(int subAdmin);

    void setDiySubadmin(int diySubadmin);

    void setBatchFullPermission(int permission);

    void setCourseFullPermission(int permission);

    void setFreeMaterialEnabled(int enabled);

    void setDiySubAdminSettingEnabled(int enabled);

    void setDiySubAdminPremiumStatus(int status);

    int getSmsSetting();

    void setSmsSetting(int sms);

    int getEmailsSetting();

    void setEmailsSetting(int emails);

    int getNotificationsSetting();

    void setNotificationsSetting(int notifications);

    void setNotificationsEnabled(boolean enabled);

    void setNotificationCount(int count);

    int isVoiceNotesEnabled();

    void setVoiceNotesEnabled(int enabled);

    int isNotificationEnabled();

    void setNotificationEnabled(int enabled);

    boolean isPreferenceEnabled();

    int getPreferenceValue();

    int getFeatureFlag();

    boolean isOwner();

    boolean isAdmin();

    /** 1 when logging events is turned off for this user. */
    boolean isLoggerDisabled();

    void setSignedUp(boolean signedUp);

    // ---- role ids

    int getTutorId();

    void setTutorId(int tutorId);

    int getStudentId();

    void setStudentId(int studentId);

    int getParentId();

    void setParentId(int parentId);

    Integer getGuestId();

    void setGuestId(Integer guestId);

    int getOrgId();

    int getParentOrgId();

    int getSelectedBatchId();

    /** The child a parent is looking at; -1 for none. */
    int getSelectedStudentId();

    void setSelectedStudentId(int studentId);

    /** A parent's children, as the JSON of an ArrayList of StudentBaseModel. */
    String getChildren();

    void setChildren(String childrenJson);

    default String getStudentsJson() {
        return getChildren();
    }

    /** A student's parents, as the JSON of an ArrayList of UserBaseModel. */
    String getParents();

    void setParents(String parentsJson);

    // ---- tutor plan

    Long getPremiumExpiry();

    void setPremiumExpiry(Long premiumExpiry);

    int getPremiumStatus();

    void setPremiumStatus(int premiumStatus);

    String getPremiumType();

    void setPremiumType(String premiumType);

    Integer isCaretaker();

    void setCaretaker(Integer caretaker);

    int getChatsPermission();

    void setChatsPermission(int chats);

    /** The JSON of the tutor's UpgradeToProModel. */
    String getUpgradeToPro();

    void setUpgradeToPro(String upgradeToProJson);

    String getPlanType();

    default String getBusinessType() {
        return getPlanType();
    }

    Integer getSubscriptionId();

    // ---- tutor picked in the chat list

    String getStoredTutorInfo();

    String getStoredTutorDetails();

    String getSelectedTutorName();

    void setSelectedTutorName(String name);

    String getSelectedTutorImageUrl();

    void setSelectedTutorImageUrl(String imageUrl);

    void setSelectedTutorId(int tutorId);

    void setSelectedTutorItemId(int itemId);

    // ---- fees

    /** -1 until the fee settings have been fetched. */
    float getTax();

    void setTax(float tax);

    /** The tutor whose fee settings were fetched last; -1 for none. */
    int getCaretakerTutorId();

    void setCaretakerTutorId(int tutorId);

    default void setFeeSettingsTutorId(int tutorId) {
        setCaretakerTutorId(tutorId);
    }

    // ---- offline media

    /** The org's offlineDeletionOnLogout: above 0, a student's offline media is removed at logout. */
    long getOfflineDeletionTime();

    long getOfflineItemCount();

    void setOfflineDeletionStartTime(long startTime);

    long getOfflineDeletionStartTimeValue();

    Observable<List<Object>> getCourseList();

    Observable<List<Object>> getOfflineItems();

    /** The downloaded items of a course (all when courseName is null), newest first. */
    List<models.CourseItem> getOfflineCourseItems(String courseName);

    /** Keeps a downloaded item (replaces the one of its id). */
    void saveOfflineItem(models.CourseItem item);

    void removeOfflineItem(String id);

    long getOfflineSyncInterval();

    long getLastSyncTime();

    void setLastSyncTime(long time);

    /** The org's flag for asynchronous media codec queueing, read with ViewUtils.isEnabled. */
    int getAsyncQueueingConfig();

    // ---- org settings (from the org details)

    /** The JSON of the whole OrganizationDetails. */
    String getOrgDetailsJson();

    /** The org's details as stored at sign-in, or null when none are stored. */
    default co.valmera.app.data.model.login_signup_otp.OrganizationDetails getCachedOrganizationDetails() {
        String json = getOrgDetailsJson();
        return json == null || json.isEmpty() ? null
                : new com.google.gson.Gson().fromJson(json, co.valmera.app.data.model.login_signup_otp.OrganizationDetails.class);
    }

    void setOrgDetailsJson(String orgDetailsJson);

    /** Empty when the org has none. */
    ArrayList<HelpVideoData> getHelpVideos();

    void setHelpVideos(ArrayList<HelpVideoData> helpVideos);

    void setStoreEnabled(int enabled);

    default void setIsStoreEnabled(int enabled) {
        setStoreEnabled(enabled);
    }

    void setGroupStudyEnabled(int enabled);

    default void setIsGroupStudyEnabled(int enabled) {
        setGroupStudyEnabled(enabled);
    }

    void setYoutubeKey(String youtubeKey);

    void setWatermarkActive(int active);

    default void setIsWatermarkActive(int active) {
        setWatermarkActive(active);
    }

    void setWebSocketEnabled(int enabled);

    default void setIsWebSocketEnabled(int enabled) {
        setWebSocketEnabled(enabled);
    }

    void setFacebookAppId(String appId);

    void setFacebookClientToken(String clientToken);

    void setTotalStudents(int totalStudents);

    void setOrgCreatedDate(String createdDate);

    void setTotalSignedUp(int totalSignedUp);

    void setTotalStudyMaterial(int totalStudyMaterial);

    void setAppUsageStartDate(String startDate);

    void setYoutubeHtml(String youtubeHtml);

    void setRestrictScreenCast(int restrict);

    void setCurrencySymbol(String currencySymbol);

    void setInternationalFormat(int international);

    default void setIsInternationalFormat(int international) {
        setInternationalFormat(international);
    }

    void setPostfix(int postfix);

    default void setIsPostfix(int postfix) {
        setPostfix(postfix);
    }

    void setAppIconUrl(String appIconUrl);

    void setOrgName(String orgName);

    /** The JSON of the org's contact details. */
    void setContactUs(String contactUsJson);

    default void setContactUsJson(String contactUsJson) {
        setContactUs(contactUsJson);
    }

    void setSendSmsEnabled(int enabled);

    void setNewStoreUI(int newStoreUi);

    default void setIsNewStoreUI(int newStoreUi) {
        setNewStoreUI(newStoreUi);
    }

    void setNewLoader(int newLoader);

    void setWebStoreEnabled(int enabled);

    default void setIsWebStoreEnabled(int enabled) {
        setWebStoreEnabled(enabled);
    }

    void setWebStoreUrl(String webStoreUrl);

    void setOrgAppColor(String color);

    void setImgMarketing(String imgMarketing);

    void setDiy(int diy);

    default void setIsDiy(int diy) {
        setDiy(diy);
    }

    /** Whether the org's buildType is 6 (a special build). */
    void setBuildTypeSix(boolean buildTypeSix);

    default void setIsSpecialBuild(boolean specialBuild) {
        setBuildTypeSix(specialBuild);
    }

    void setActiveSubscriber(int activeSubscriber);

    default void setIsActiveSubscriber(int activeSubscriber) {
        setActiveSubscriber(activeSubscriber);
    }

    void setGenericShare(int genericShare);

    void setNewLiveServiceEnabled(int enabled);

    void setOfflineDeletionOnLogout(long offlineDeletionOnLogout);

    void setOfflineCheckMaxHours(int hours);

    void setCanAssignLiveClass(int canAssign);

    void setCourseMultipleValidityEnabled(int enabled);

    /** 1 when the org offers courses with several plans (multiple validities). */
    int getCourseMultipleValidityEnabled();

    default void setIsCourseMultipleValidityEnabled(int enabled) {
        setCourseMultipleValidityEnabled(enabled);
    }

    void setAllowExceedsCapabilitiesExo(int allow);

    void setCountryCode(String countryCode);

    void setDefaultLanguage(String language);

    void setBatchesEnabled(int enabled);

    default void setIsBatchesEnabled(int enabled) {
        setBatchesEnabled(enabled);
    }

    void setEnquiryEnabled(int enabled);

    default void setIsEnquiryEnabled(int enabled) {
        setEnquiryEnabled(enabled);
    }

    void setLatestApkVersion(String version);

    void setApkUrl(String apkUrl);

    void setForceUpdateApkEnabled(int enabled);

    default void setIsForceUpdateApkEnabled(int enabled) {
        setForceUpdateApkEnabled(enabled);
    }

    // ---- org settings before login

    /** The org settings fetched last; null when none are stored. */
    OrgSettingsResponse getOrgSettings();

    void setOrgSettings(OrgSettingsResponse orgSettings);

    default OrgSettingsResponse getCachedOrgSettings() {
        return getOrgSettings();
    }

    void setDateTimeStamp(Long dateTimeStamp);

    void setTimeFormat(String timeFormat);

    // ---- backend

    /** Asks the backend to send an OTP to the mobile or email in the request. */
    Observable<GenerateOtp> generateOtpRequest(JsonObject request);

    Observable<GenerateOtp> resendOtpRequest(JsonObject request);

    /** Signs in with the OTP of a session; the answer holds the user, the tokens and the org. */
    Observable<JsonObject> loginWithOtpRequest(JsonObject request);

    Observable<JsonObject> guestLoginRequest(JsonObject request);

    Observable<JsonObject> loginUser(JsonObject request);

    /** Answers 404 for a new user and 409 for a conflicting account. */
    Observable<JsonObject> checkUserRegistered(JsonObject request);

    Observable<JsonObject> loginWithOrgCode(JsonObject request);

    /** Trades the refresh token (with the orgId) in the body for a new access token. */
    Observable<AuthTokenModel> refreshAuth(JsonObject body);

    default Observable<AuthTokenModel> requestAuthToken(JsonObject body) {
        return refreshAuth(body);
    }

    Observable<BaseResponseModel> updateDeviceToken(String accessToken, JsonObject body);

    default Observable<BaseResponseModel> requestUpdateDeviceToken(String accessToken, JsonObject body) {
        return updateDeviceToken(accessToken, body);
    }

    /** A null tutorId (no tutor picked) is left out of the request. */
    Observable<FeeSettingsModel> feeSettings(String accessToken, Integer tutorId);

    default Observable<FeeSettingsModel> requestFeeSettings(String accessToken, Integer tutorId) {
        return feeSettings(accessToken, tutorId);
    }

    Observable<OrgDetailsResponse> orgDetails(String accessToken);

    default Observable<OrgDetailsResponse> requestOrgDetails(String accessToken) {
        return orgDetails(accessToken);
    }

    Observable<UserDetailsResponse> userDetails(String accessToken);

    Observable<BlockedPackagesResponse> blockedPackages(String accessToken);

    Observable<CreateLeadResponse> createLead(String accessToken, JsonObject body);

    default Observable<CreateLeadResponse> requestCreateLead(String accessToken, JsonObject body) {
        return createLead(accessToken, body);
    }

    Observable<OrgSettingsResponse> fetchOrgSettings(String countryCode, String timeZone, int orgId, String orgCode);

    /** fetchOrgSettings as LiveData: one ApiResult, posted from the io scheduler. */
    LiveData<ApiResult<OrgSettingsResponse>> fetchOrgSettingsResult(String countryCode, String timeZone, int orgId,
                                                                    String orgCode);

    Observable<ForceUpdateModel> fetchForceUpdate(String orgCode, String appVersion);

    // ---- home tabs, a parent's children, a batch's students

    /** studentId: the selected child of a parent, else null. */
    Observable<co.valmera.app.data.model.tabs.BottomTabsResponse> fetchBottomTabs(String accessToken, Integer studentId);

    /** A parent's children: {"data": {"children": [students]}}. */
    Observable<JsonObject> fetchChildren(String accessToken);

    /** A batch by its code: {"data": {"batch": {...}}}; 404 when the user has no such batch. */
    Observable<JsonObject> fetchBatchDetails(String accessToken, String batchCode);

    /** Changes a batch ({"name", "subjectIds", "batchCoownerSettings"}, each may be left out); answers as fetchBatchDetails. */
    Observable<JsonObject> updateBatch(String accessToken, String batchCode, JsonObject body);

    /** A new batch ({"name", "subjectIds"}); answers as fetchBatchDetails, with its batchCode. */
    Observable<JsonObject> createBatch(String accessToken, JsonObject body);

    /** The organisation's subjects: {"data": {"subjects": [{"id", "name"}]}}. */
    Observable<JsonObject> fetchSubjects(String accessToken);

    Observable<co.valmera.app.data.model.studentlist.StudentListModel> fetchBatchStudents(
            String accessToken, String batchCode, String studentsType, int isActive, int offset, int limit);

    Observable<co.valmera.app.data.model.studentlist.StudentListModel> fetchCourseStudents(
            String accessToken, int courseId, String studentsType, int isActive, int offset, int limit);

    Observable<BaseResponseModel> removeBatchStudent(String accessToken, String batchCode, int studentId);

    Observable<BaseResponseModel> updateBatchStudentStatus(String accessToken, String batchCode, int studentId,
                                                           int isActive);

    Observable<BaseResponseModel> answerJoinRequest(String accessToken, String batchCode, int studentId,
                                                    boolean accept, boolean acceptAll);

    /** Adds the students (their student ids) to the batch. */
    Observable<BaseResponseModel> addBatchStudents(String accessToken, String batchCode, java.util.List<Integer> studentIds);
    // ---- chat list

    /** The tutor picked in the chat list by a caretaker; 0 for none. */
    int getSelectedTutorId();

    int getSelectedTutorItemId();

    /**
     * A page of the chat list: category CHATS, GROUPS or STUDENT_GROUPS, names containing search;
     * a null tutorId lists the signed-in user's own chats.
     */
    Observable<ConversationModelV2> getConversations(String accessToken, String category, String search, int offset,
                                                     int limit, Integer tutorId);

    Observable<ConversationDetailsModel> getConversation(String accessToken, String conversationId);

    /** The tutors whose chats a caretaker can see. */
    Observable<TutorListModel> getChatTutors(String accessToken);

    /** Records a message receipt: {conversationId, messageId, type, userId}. */
    Observable<BaseResponseModel> sendMessageReceipt(String accessToken, JsonObject body);
    Observable<CategoryResponseModel> fetchCategories(String accessToken, String selectedIds);

    Observable<SaveCategoriesResponseModel> saveCategories(String accessToken, JsonObject body);

    String getLatestApkVersion();

    String getApkUrl();

    int getLatestApkVersionCode();

    void setLatestApkVersionCode(int versionCode);

    boolean isAnalyticsEnabled();

    void setAnalyticsEnabled(boolean enabled);

    boolean isAutoDownloadEnabled();

    void setAutoDownloadEnabled(boolean enabled);

    boolean isPipEnabled();

    /** Whether the players turn their rotation view (the org's watermark rotation setting). */
    boolean getWatermarkRotationStatus();

    /** Whether the online player's quality menu lists qualities the device cannot decode too. */
    boolean getShowAllVideoQualities();

    void setPipEnabled(boolean enabled);

    boolean isNotificationSoundEnabled();

    void setNotificationSoundEnabled(boolean enabled);

    boolean isNotificationVibrationEnabled();

    void setNotificationVibrationEnabled(boolean enabled);

    int getLoginToggleState();

    void setLoginToggleState(int state);

    int getApkToggleState();

    void setApkToggleState(int state);

    int getCustomGradingState();

    void setCustomGradingState(int state);

    Observable<UserSettingsModel> userSettings(String accessToken);

    Observable<UserSettingsModel> updateUserSettings(String accessToken, JsonObject body);

    Observable<BaseResponseModel> logoutUser(String accessToken);
    /** The token that the signed-in session's calls send (the access token). */
    default String getSessionToken() {
        return getAccessToken();
    }

    Observable<BaseResponseModel> sendDeeplink(String accessToken, JsonObject body);

    /**
     * Permissions that the user blocked, by Android permission name: false after the first
     * permanent denial, true after a later one (then the app's settings are offered).
     */
    java.util.Map<String, Boolean> getPermissionRequestMap();

    void savePermissionRequestMap(java.util.Map<String, Boolean> permissionMap);

    String getStoredString();
    /** The mobile number last signed in with on this device (saved login), or null. */
    String getLastLoginInput();

    /** The email last signed in with on this device (saved login), or null. */
    String getAlternateLoginInput();

    /** The signed-in user's id as text, for links that name the user; null when signed out. */
    String getUserKey();

    /** The cards of a home feed tab (SCREEN_HOME, SCREEN_GROW, SCREEN_STORE); categoryId may be null. */
    Observable<co.valmera.app.data.model.dynamiccards.FeedResponse> fetchHomeFeed(
            String accessToken, String screen, String query, Integer categoryId);

    /** The user's batches; for a parent, those of the child with studentId (null: all children). */
    Observable<co.valmera.app.data.model.batch.list.BatchesListResponse> fetchUserBatches(
            String accessToken, Integer studentId);

    /** The user's report: the figures of their batches. */
    Observable<co.valmera.app.data.model.reports.ReportsResponse> fetchReports(String accessToken);

    /**
     * A leaderboard's ranks: type BATCH (testId, batchTestId), INSTITUTE (testId) or COURSE
     * (contentId, courseId); limit > 0 keeps the first ranks; unused values may be null.
     */
    Observable<co.valmera.app.data.model.leaderboard.LeaderboardResponse> fetchLeaderboard(
            String accessToken, String type, Integer testId, Integer batchTestId, Integer contentId,
            Integer courseId, Integer limit);
    // ---- the tutor home: toolbar, roadblocks, terms, coach marks

    /** The stored batch permission flag of a sub-admin (setBatchFullPermission). */
    int getBatchPermission();

    /** 1 when the signed-in tutor is a sub-admin of the organisation. */
    int getSubAdmin();

    /** 1 when the user is a reviewer account, 0 when not, -1 when unknown. */
    void setIsReviewer(int isReviewer);

    /** How many times the toolbar's coach mark was shown, and the day (DateUtils2.DATE_PATTERN) it last was. */
    int getCoachMarkShownCount();

    void setCoachMarkShownCount(int count);

    String getCoachMarkShownDate();

    void setCoachMarkShownDate(String date);

    /** The roadblock categories already shown, with the time each was shown (ms); empty when none. */
    java.util.Map<Integer, Long> getShownRoadblockCategories();

    void addShownRoadblockCategory(int categoryId);

    Observable<co.valmera.app.data.model.base.ToolbarItemsResponse> fetchToolbarItems(String accessToken);

    Observable<co.valmera.app.data.model.common.InAppRoadblockResponse> fetchRoadblocks(String accessToken);

    /** {"data": {"url": terms page, "accepted": 0|1}}. */
    Observable<JsonObject> fetchTermsAndConditions(String accessToken);

    Observable<BaseResponseModel> acceptTermsAndConditions(String accessToken);

    /** {"rating": 1-5, "comment"}. */
    Observable<BaseResponseModel> sendFeedback(String accessToken, JsonObject body);
    Observable<co.valmera.app.data.model.base.RegisteredUsersModel> registeredUsers(String accessToken);

    Observable<BaseResponseModel> removeUser(String accessToken, int userId);

    Observable<co.valmera.app.data.model.studentprofile.TabsResponseModel> profileTabs(String accessToken, int userId);

    Observable<BaseResponseModel> updateProfileImage(String accessToken, int userId, JsonObject body);

    Observable<JsonObject> updateProfile(String accessToken, JsonObject body);

    Observable<co.valmera.app.data.model.payments.TutorBankDetailsModel> getTutorBankDetails(String accessToken);

    /** The signed-in user's designation as they gave it on their profile, or null. */
    String getUserDesignation();

    void setUserDesignation(String designation);

    Observable<BaseResponseModel> addParent(String accessToken, JsonObject body);

    Observable<BaseResponseModel> updateParent(String accessToken, int parentId, JsonObject body);

    Observable<BaseResponseModel> updateStudentStatus(String accessToken, int studentId, JsonObject body);

    Observable<co.valmera.app.data.model.upload.FileUploadModel> uploadFile(String accessToken, String fileName, int tutorId, okhttp3.RequestBody file);

    // ---- the tutor home's batches tab and the timetable

    /** The user's batches, each with its current students. */
    Observable<co.valmera.app.data.model.batchV2.BatchesListingModel> fetchBatchesListing(String accessToken);

    Observable<co.valmera.app.data.model.timetable.EventsResponse> fetchEvents(String accessToken);

    /** {"name", "eventDateTime" ("yyyy-MM-dd HH:mm:ss"), "batchIds", "notifyStudents"}. */
    Observable<BaseResponseModel> createEvent(String accessToken, JsonObject body);

    /** {"name", "eventDateTime", "notifyStudents"}. */
    Observable<BaseResponseModel> updateEvent(String accessToken, int eventId, JsonObject body);

    /** The notifications of a type (RECEIVED, SENT, SCHEDULED), newest first. */
    Observable<co.valmera.app.data.model.notifications.NotificationsResponse> fetchNotifications(String accessToken, String type);

    Observable<BaseResponseModel> markNotificationRead(String accessToken, String id);

    Observable<BaseResponseModel> deleteNotification(String accessToken, String id);

    // ---- batches and classes

    Observable<co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings> fetchBatchTabs(String accessToken, String batchCode);

    Observable<co.valmera.app.data.model.batch.list.ResourceStatusResponseModel> fetchResourceStatus(
            String accessToken, String batchCode, String videoId);

    Observable<JsonObject> fetchBatchClasses(String accessToken, int batchId, String date, String search, int offset, int limit);

    Observable<BaseResponseModel> createClasses(String accessToken, JsonObject body);

    Observable<BaseResponseModel> updateClass(String accessToken, int classId, JsonObject body);

    Observable<BaseResponseModel> deleteClass(String accessToken, int classId);

    Observable<JsonObject> fetchClassSubjects(String accessToken, int batchId);

    Observable<JsonObject> fetchClassFaculties(String accessToken, String batchCode);

    /** A subject's chapters, each with its topics (an online test's chapter and topic steps). */
    Observable<JsonObject> fetchSubjectChapters(String accessToken, int subjectId);

    // ---- chat window

    /** The file downloaded on this device for a chat message's attachment, or null. */
    String getDownloadedFilePath(String messageId);

    /** Keeps the last message seen in a conversation on this device. */
    void updateMessageStatus(String conversationId, String messageId);

    /** A page of a conversation's messages, newest first, older than lastMessageId (null: the newest). */
    Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse> getConversationMessages(String accessToken, String conversationId,
                                                                      String lastMessageId, Integer orgId, int userId);

    /** The messages of a conversation from a parent message up to a child message. */
    Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse> getParentMessages(String accessToken, String conversationId,
                                                                String parentMessageId, String childMessageId,
                                                                Integer orgId, int userId);

    /** A page of a conversation's participants whose names contain search (null: all). */
    Observable<co.valmera.app.data.model.chatV2.ParticipantsResponseModel> getParticipants(String accessToken, String conversationId, String search,
                                                           int limit, int offset, int orgId, int userId);

    /** The one-to-one conversation with the participant, if there is one (isExisting). */
    Observable<co.valmera.app.data.model.chat.CreateConversationResponse> createConversation(String accessToken, int participantId,
                                                                Integer orgId, int userId);

    /** Starts a conversation: {conversationType, participantList, messageDetails}. */
    Observable<co.valmera.app.data.model.chat.CreateConversationResponse> startConversation(String accessToken, JsonObject body,
                                                               Integer orgId, int userId);

    /** {_conversationId, _messageIdList}. */
    Observable<BaseResponseModel> deleteMessages(String accessToken, JsonObject body, Integer orgId, int userId);

    /** {_conversationId}. */
    Observable<BaseResponseModel> leaveConversation(String accessToken, JsonObject body, Integer orgId, int userId);

    /** {_conversationId, and one of deleteConversation, clearConversation, messageId, replyStatus}. */
    Observable<BaseResponseModel> updateConversation(String accessToken, JsonObject body, Integer orgId, int userId);

    /** {_conversationId, isMute}. */
    Observable<BaseResponseModel> updateConversationPermission(String accessToken, JsonObject body, Integer orgId, int userId);

    /** The reasons a conversation or message can be reported for. */
    Observable<co.valmera.app.data.model.chatV2.ReportConversationModel> getReportConversationMeta(String accessToken, Integer orgId, int userId);

    Observable<BaseResponseModel> reportConversation(String accessToken, co.valmera.app.data.model.chatV2.ReportAbusiveChat body, Integer orgId, int userId);

    // ---- chat: recipients and groups

    /** The recipients' filters' options (type null: all kinds; "1" a page of batches, "2" of courses). */
    Observable<co.valmera.app.data.model.chatV2.filters.FiltersData> getChatFilters(String accessToken, String type, String search, int offset);

    /** A page of the users that can be picked as recipients (ids comma-separated, empty for none). */
    Observable<co.valmera.app.data.model.chatV2.RecipientsResponseModel> getChatRecipients(String accessToken, String conversationId, String search,
                                                           int offset, int limit, String batchIds, String courseIds,
                                                           String appDownloadIds, String userTypeIds);

    /** {_conversationId, participantList, notify}. */
    Observable<BaseResponseModel> addChatParticipants(String accessToken, JsonObject body);

    /** {_conversationId, and conversationName, removeUserId, or replyUserId with canReply}. */
    Observable<BaseResponseModel> updateGroup(String accessToken, JsonObject body);

    /** Signed upload urls for files (synchronous, for a background upload): {fileType, count, isPublic}. */
    retrofit2.Call<co.valmera.app.data.model.s3Upload.UploadResponseModel> getSignedUploadUrls(String accessToken, JsonObject body);

    // ---- fees

    /** A student's instalments, due, upcoming and paid. */
    Observable<co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel> fetchUserPayments(String accessToken, int userId, Integer categoryId);

    Observable<BaseResponseModel> recordPayment(String accessToken, int instalmentId, JsonObject body);

    /** Reports an instalment paid through the gateway by its student: {"paymentId"}. */
    Observable<BaseResponseModel> payInstalmentOnline(String accessToken, int instalmentId, JsonObject body);

    Observable<BaseResponseModel> sendFeeReminder(String accessToken, JsonObject body);

    Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> fetchFeeRecord(String accessToken, int recordId);

    Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> updateFeeRecord(String accessToken, int recordId, co.valmera.app.data.model.payments.feerecord.FeeRecord record);

    Observable<FeeSettingsModel> updateFeeSettings(String accessToken, JsonObject body);

    Observable<FeeSettingsModel> updateEzCreditStatus(String accessToken, JsonObject body);

    /** type: FEES or ENQUIRIES. */
    Observable<co.valmera.app.data.model.caretaker.GetCaretakersModel> fetchCaretakers(String accessToken, String type);

    Observable<BaseResponseModel> saveCaretaker(String accessToken, JsonObject body);

    Observable<co.valmera.app.data.model.payments.structure.FeeStructuresResponse> fetchFeeStructures(String accessToken);

    Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> createFeeRecord(String accessToken, co.valmera.app.data.model.payments.feerecord.FeeRecord record);

    // ---- coupons

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel> coupons(String token, int offset, int limit, String search);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> couponAvailability(String token, String code);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> coupon(String token, String code);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse> couponDetails(String token, String code);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> createCoupon(String token, JsonObject body);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCoupon(String token, String code, JsonObject body);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> couponStatus(String token, String code, JsonObject body);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> deleteCoupon(String token, String code);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> couponLimits(String token, String code, JsonObject body);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCouponCourses(String token, String code, JsonObject body);

    Observable<co.valmera.app.data.model.videostore.course.CourseListModel> couponCourses(String token, String code);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCouponStudents(String token, String code, JsonObject body);

    Observable<couponselection.CouponSelectionModel> couponStudents(String token, String code);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel> couponHistory(String token, String code);

    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel> couponUsage(String token, String code);

    Observable<co.valmera.app.data.model.videostore.course.CourseListModel> couponCourseChoices(String token, int offset, String search, String filters);

    Observable<couponselection.CouponSelectionModel> couponStudentChoices(String token, int offset, String search, String filters);

    Observable<genericfilters.GenericFiltersModel> couponFilters(String token, String type);

    /** The currency symbol that amounts are shown with (from the org's details). */
    String getCurrencySymbol();

    /** 1 when the currency symbol goes after an amount (the org's international format). */
    int getCurrencyFlag();

    /** The org's share text settings; empty when the org has none. */
    String getShareConfig();

    Observable<co.valmera.app.data.model.studentprofile.batch.BatchProgressModel.Response> fetchBatchProgress(
            String accessToken, int userId);

    // ---- recharge and pay

    /** The organisation's SMS credits and the price of more. */
    Observable<co.valmera.app.data.model.sms.SmsDetailsModel> fetchSmsDetails(String accessToken);

    /** Credits the SMS bought: {"paymentId", "amount", "count"}. */
    Observable<BaseResponseModel> rechargeSms(String accessToken, JsonObject body);

    /** The organisation's live-class hours and the price of more. */
    Observable<co.valmera.app.data.model.liveClasses.LiveStreamResponseModel> fetchLiveStreamDetails(String accessToken);

    /** Credits the live hours bought: {"paymentId", "amount", "count"}. */
    Observable<BaseResponseModel> rechargeLiveStream(String accessToken, JsonObject body);

    // ---- common recharge

    /** What the organisation has left of each credit. */
    Observable<co.valmera.app.data.model.credit.HeaderResponseModel> fetchRechargeHeader(String accessToken);

    /** The organisation's email credits and the price of more. */
    Observable<co.valmera.app.data.model.sms.SmsDetailsModel> fetchEmailDetails(String accessToken);

    /** Credits the emails bought: {"paymentId", "amount", "count"}. */
    Observable<BaseResponseModel> rechargeEmail(String accessToken, JsonObject body);

    Observable<JsonObject> fetchWalletBalance(String accessToken);

    Observable<JsonObject> createWalletOrder(String accessToken, JsonObject body);

    Observable<JsonObject> fetchWalletOrderStatus(String accessToken, String orderId);

    Observable<BaseResponseModel> payViaWallet(String accessToken, JsonObject body);

    // ---- enquiries

    /** One enquiry ({"data": Enquiry}); tutorId null for the user's own. */
    Observable<JsonObject> fetchEnquiry(String accessToken, int enquiryId, Integer tutorId);

    /** Changes the enquiry's details ({"name", "mobile", "subject", "source", "notes"}). */
    Observable<JsonObject> updateEnquiry(String accessToken, int enquiryId, JsonObject body);

    Observable<BaseResponseModel> deleteEnquiry(String accessToken, int enquiryId, Integer tutorId);

    Observable<co.valmera.app.data.model.enquiry.EnquiryListActivityModel> fetchEnquiryActivities(
            String accessToken, int enquiryId, Integer tutorId);

    /** Adds an activity, or changes the one whose "id" is given. */
    Observable<BaseResponseModel> updateEnquiryActivity(String accessToken, int enquiryId, JsonObject body);

    Observable<BaseResponseModel> markEnquiryActivityStatus(String accessToken, int enquiryId, int activityId, JsonObject body);

    Observable<BaseResponseModel> updateEnquiryStatus(String accessToken, int enquiryId, JsonObject body);

    /** Adds the enquirer as a student to batches ({"name", "mobile", "batchIds"}). */
    Observable<BaseResponseModel> addEnquiryStudent(String accessToken, int enquiryId, JsonObject body);

    Observable<co.valmera.app.data.model.enquiry.EnquiryHistoryList> fetchEnquiryHistory(String accessToken, int enquiryId);

    // ---- notices and messages

    /** Whom a notification can go to: app downloads, the tutor's batches and courses. */
    Observable<co.valmera.app.data.model.notifications.NotificationRecipientsModel> fetchNotificationRecipients(String accessToken);

    /** The screens a notification can open when tapped. */
    Observable<co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel.Response> fetchLandingScreens(String accessToken);

    /** Sends (or schedules, with "scheduledAt") a notification: its JSON as the create screen builds it. */
    Observable<BaseResponseModel> createNotification(String accessToken, JsonObject body);

    /** Changes a sent or scheduled notification the user created. */
    Observable<BaseResponseModel> editNotification(String accessToken, String id, JsonObject body);

    /** How many SMS a message takes: {"message", "type"}. */
    Observable<co.valmera.app.data.model.sms.SmsCountDetailModel.Response> fetchSmsCount(String accessToken, JsonObject body);

    /** The tutor's batches to announce to. */
    Observable<co.valmera.app.data.model.batch.list.GetBatchesModel> fetchAnnouncementBatches(String accessToken);

    /** A batch's announcements, newest first. */
    Observable<co.valmera.app.data.model.notices.history.NoticeHistoryResponse> fetchAnnouncements(String accessToken, String batchCode);

    /** A course's announcements, newest first. */
    Observable<co.valmera.app.data.model.notices.history.NoticeHistoryResponse> fetchCourseAnnouncements(String accessToken, int courseId);

    /** Posts an announcement: {"message", "sendSms", "attachments", and "batchIds", or "batchCode", or "courseId"}. */
    Observable<BaseResponseModel> createAnnouncement(String accessToken, JsonObject body);

    /** Changes an announcement's text and attachments: {"message", "attachments"}. */
    Observable<BaseResponseModel> editAnnouncement(String accessToken, int id, JsonObject body);

    Observable<BaseResponseModel> deleteAnnouncement(String accessToken, int id);

    /** Sends a message to the recipients picked (a chat broadcast). */
    Observable<BaseResponseModel> sendBroadcast(String accessToken, JsonObject body);

    /** Sends an SMS to an enquiry (or, with the enquiries' filter, to several). */
    Observable<BaseResponseModel> sendEnquirySms(String accessToken, JsonObject body);

    // ---- courses

    /** A course's detail: {"data": course}. */
    Observable<co.valmera.app.data.model.videostore.course.CourseDetailModel.Response> getCourseDetail(String accessToken, int courseId);

    /** Reports a course paid through the gateway: {"courseId", "paymentId", "amount"}. */
    Observable<BaseResponseModel> verifyCoursePayment(String accessToken, JsonObject body);

    /** A folder of a course's content (folderId -1: the top folder of the batch or course). */
    Observable<co.valmera.app.data.model.videostore.content.ContentListModel> getCourseContents(
            String accessToken, int courseId, String batchCode, int folderId);

    // ---- a course's page (online batch detail) and its recommended bundle

    /** A course's overview: {"data": {"metaData", "course"}}. */
    Observable<co.valmera.app.data.model.videostore.overview.GetOverviewModel> getCourseOverview(String accessToken, int courseId);

    /** A course page's tabs: {"data": {"tabs": [...]}}. */
    Observable<co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings> getCourseTabs(String accessToken, int courseId);

    /** Makes (or, with "orderId", changes the courses of) a course's order: {"data": cart, "recommendBundle"}. */
    Observable<co.valmera.app.data.model.bundlerecommendation.DataCart.Response> createCourseOrder(String accessToken, JsonObject body);

    /** The org's payment gateways for a kind of payment. */
    Observable<co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse> getPaymentGateways(String accessToken, int orgId, String paymentType);

    /** Changes a course's settings: {"courseId", and "isPublished", "isFeatured", "dismissedInstallmentId" or "sharedPermissions"}. */
    Observable<BaseResponseModel> updateCourseSettings(String accessToken, JsonObject body);

    /** Removes a course. */
    Observable<BaseResponseModel> removeCourse(String accessToken, int courseId);

    /** Saves a course as its tutor edited it: {"courseId", "name", "description", "price", "discount", validity, ...}. */
    Observable<BaseResponseModel> editCourse(String accessToken, JsonObject body);

    /** The buyer's state as chosen before. */
    Observable<co.valmera.app.data.model.videostore.overview.GetOverviewModel.StateResponse> getCourseState(String accessToken);

    /** The courses recommended with a course. */
    Observable<co.valmera.app.data.model.bundlerecommendation.BaseBundleModel> getCourseBundle(String accessToken, int courseId);

    /** The coupons for a course and the courses picked with it (ids, comma separated, or null). */
    Observable<co.valmera.app.data.model.videostore.overview.CourseCouponsModel> getCourseCoupons(String accessToken, int courseId, String courseIds);

    /** The best coupon of the courses, as JSON (CourseMaxCouponModel), or null. */
    String getMaxCouponJson();

    /** 1 when a course page that closes unbought is reported (ScreenClosedEvent). */
    int getScreenCloseEventFlag();

    /** The course whose payment was cancelled last. */
    void setFailedPaymentCourseId(int courseId);

    // ---- homework and tests

    /** A batch's homework (for a student, each with their own state). */
    Observable<co.valmera.app.data.model.homework.AssignmentDetail.ListResponse> fetchBatchHomework(String accessToken, String batchCode);

    /** A student's homework in all their batches (a profile's assignments tab), each with their state. */
    Observable<co.valmera.app.data.model.homework.AssignmentDetail.ListResponse> fetchUserHomework(String accessToken, int userId);

    Observable<co.valmera.app.data.model.homework.AssignmentDetail.Response> fetchAssignmentDetail(String accessToken, int homeworkId);

    /** A page (from 1) of a homework's students, by name search and status key (either may be null). */
    Observable<co.valmera.app.data.model.homework.AssignmentStudentDetailsModel.Response> fetchAssignmentStudents(String accessToken, int homeworkId,
            int page, String search, String status);

    Observable<BaseResponseModel> deleteAssignment(String accessToken, int homeworkId);

    /** One student's submission of a homework, as its tutor reviews it. */
    Observable<co.valmera.app.data.model.homework.AssignmentStudentDetail.Response> fetchStudentHomework(String accessToken, int homeworkId, int studentHwId);

    /** The tutor's review of a submission: {"status", "tutorRemarks", "remarksAttachments"}. */
    Observable<BaseResponseModel> reviewStudentHomework(String accessToken, int homeworkId, int studentHwId, JsonObject body);

    /** A homework as the signed-in student (or a parent's child, by studentId) sees it, with their answers. */
    Observable<co.valmera.app.data.model.homework.AssignmentStudentDetail.Response> fetchMyHomework(String accessToken, int homeworkId);

    /** A student's answer: {"attachments": [...], "removedAttachments": [...]}. */
    Observable<BaseResponseModel> submitHomework(String accessToken, int homeworkId, JsonObject body);

    /** A subjective test's answer sheets: {"studentTestId", "contentId", "attachments": [{fileName, url, format}]}. */
    Observable<JsonObject> submitSubjectiveTestAnswers(String accessToken, int testId, JsonObject body);

    /** A new homework of a batch (the upload service's API_CREATE_TUTOR_HW). */
    Observable<BaseResponseModel> createHomework(String accessToken, JsonObject body);

    /** A homework's changes (the upload service's API_UPDATE_HW). */
    Observable<BaseResponseModel> updateHomework(String accessToken, int homeworkId, JsonObject body);

    /** A new folder of free resources (the upload service's API_CREATE_FREE_RES_FOLDER). */
    Observable<BaseResponseModel> createFreeResourceFolder(String accessToken, JsonObject body);

    // ---- tests of a batch (create, performance, marks, update)

    /** A batch's tests. */
    Observable<co.valmera.app.data.model.tests.TestsResponse> fetchBatchTests(String accessToken, String batchCode);

    /** A student's tests in all their batches, each with the marks they were given (a profile's performance tab). */
    Observable<co.valmera.app.data.model.tests.TestsResponse> fetchUserTests(String accessToken, int userId);

    /** A new test of a batch; the backend answers with the stored test. */
    Observable<co.valmera.app.data.model.tests.TestResponse> createTest(String accessToken, co.valmera.app.data.model.base.TestBaseModel test);

    /** A test's results in its batch. */
    Observable<co.valmera.app.data.model.tests.stats.BatchStats.Response> fetchTestStats(String accessToken, int batchTestId);

    /** The marks of a test's students ({"marks": [{userId, marks}]}). */
    Observable<BaseResponseModel> uploadTestMarks(String accessToken, int batchTestId, JsonObject body);

    /** A test's changed times, sections or files. */
    Observable<BaseResponseModel> updateTest(String accessToken, int batchTestId, JsonObject body);

    Observable<BaseResponseModel> deleteTest(String accessToken, int batchTestId);

    // ---- a profile's info sections (EditUserProfile)

    /** A user's info sections: {"data": {"sections": [InfoAdapterModel]}}. */
    Observable<JsonObject> fetchProfileSections(String accessToken, int userId);

    /** Saves a section's rows: {"userId", "sectionName", "values": {key: value}}. */
    Observable<BaseResponseModel> saveProfileSections(String accessToken, JsonObject body);

    /** Whether another account has this email: {"email"}. */
    Observable<co.valmera.app.data.model.editProfile.VerifyEmailResponseModel> verifyProfileEmail(String accessToken, JsonObject body);

    /** Sends an OTP to the email given, or else to the user's mobile: {"email"}; {"data": {"sessionId"}}. */
    Observable<JsonObject> sendProfileOtp(String accessToken, JsonObject body);

    /** Checks the OTP {"sessionId", "otp", "updateType"}; with an "email" it becomes the user's email. */
    Observable<BaseResponseModel> verifyProfileOtp(String accessToken, JsonObject body);

    // ---- live classes

    /** The org's courses to go live in, a page at a time; the ids given come first, picked ({"data": {"list": [...]}}). */
    Observable<co.valmera.app.data.model.liveClasses.courseList.CourseListResponseModel> fetchLiveCourses(String accessToken, String search, int page, int pageSize, String courseIds);

    /** The courses' content folders under a parent folder (-1: the top): {"data": {"folders": [...]}}. */
    Observable<JsonObject> fetchLiveFolders(String accessToken, String courseIds, int parentFolderId);

    /** The token of the live session's video room for the user ({"data": {"authToken": ...}}). */
    Observable<JsonObject> joinLiveSession(String accessToken, int sessionId);

    /** The tutor ends the live session. */
    Observable<co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel> endLiveSession(String accessToken, int sessionId, JsonObject body);

    /** The live session's feedback survey: {"data": {"surveyId", "questions": [...]}}. */
    Observable<JsonObject> fetchLiveSurvey(String accessToken, int sessionId);

    /** The user's answers to the survey: {"surveyId", "answers": [...]}. */
    Observable<BaseResponseModel> submitLiveFeedback(String accessToken, int sessionId, JsonObject body);

    /** A live session's details: {"data": {"id", "title", "startTime", "duration", "courseId"}}. */
    Observable<JsonObject> fetchLiveSession(String accessToken, int sessionId);
}
