/*
 * Declares the backend's HTTP calls as a Retrofit interface. Each annotation gives the verb and
 * the path relative to the base URL, and the parameters become path segments, query values, the
 * x-access-token header or a request body. Every call except signedUploadUrls returns an RxJava
 * Observable that sends nothing until it is subscribed. Some answers are typed models; others are
 * raw Gson JsonObjects that callers read by key. The OTP, sign-in, token refresh, org settings and
 * force-update calls send no token; the rest send it in the header.
 */
package api;

import co.valmera.app.data.model.base.UserSettingsModel;
import co.valmera.app.data.model.chatV2.CategoryResponseModel;
import co.valmera.app.data.model.chatV2.SaveCategoriesResponseModel;
import com.google.gson.JsonObject;

import co.valmera.app.data.model.base.AuthTokenModel;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.BlockedPackagesResponse;
import co.valmera.app.data.model.base.ForceUpdateModel;
import co.valmera.app.data.model.base.UserDetailsResponse;
import co.valmera.app.data.model.login_signup_otp.GenerateOtp;
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.splash.OrgSettingsResponse;
import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import co.valmera.app.data.model.chatV2.ConversationDetailsModel;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.TutorListModel;
import retrofit2.http.Path;

/** The backend's endpoints (Retrofit); the data manager makes every call through them. */
public interface ApiEndpoints {

    /**
     * Carries no access token header; the JSON body is sent as the caller built it.
     */
    @POST("v2/otp/generate")
    Observable<GenerateOtp> generateOtp(@Body JsonObject body);

    /**
     * Same tokenless, body-only shape and GenerateOtp answer as generateOtp.
     */
    @POST("v2/otp/resend")
    Observable<GenerateOtp> resendOtp(@Body JsonObject body);

    /**
     * The answer is a raw JsonObject, so the caller reads the session fields by key rather than
     * through a model.
     */
    @POST("v2/users/otp/login")
    Observable<JsonObject> loginWithOtp(@Body JsonObject body);

    /**
     * Tokenless like the other sign-in calls; the answer is raw JSON read by key.
     */
    @POST("v2/users/otp/guest/login")
    Observable<JsonObject> guestLogin(@Body JsonObject body);

    /**
     * Tokenless, with a caller-built body; the raw JSON answer is left to the caller to interpret.
     */
    @POST("v2/users/login")
    Observable<JsonObject> loginUser(@Body JsonObject body);

    /**
     * A POST without a token whose JsonObject answer the caller reads by key.
     */
    @POST("v2/users/check")
    Observable<JsonObject> checkUserRegistered(@Body JsonObject body);

    /**
     * Tokenless sign-in through the orgs path; the answer is raw JSON.
     */
    @POST("v2/orgs/login")
    Observable<JsonObject> loginWithOrgCode(@Body JsonObject body);

    /**
     * Takes a body but no x-access-token header, and answers with an AuthTokenModel.
     */
    @POST("v2/users/token/refresh")
    Observable<AuthTokenModel> refreshAuthToken(@Body JsonObject body);

    /**
     * A PUT with the session token in its header and the device token's fields in the body.
     */
    @PUT("v2/users/device/token")
    Observable<BaseResponseModel> updateDeviceToken(@Header("x-access-token") String token,
                                                    @Body JsonObject body);

    /**
     * No user id is passed; only the token is sent.
     */
    @GET("v2/users/details")
    Observable<UserDetailsResponse> userDetails(@Header("x-access-token") String token);

    /**
     * Only the token is sent; the answer parses into BlockedPackagesResponse.
     */
    @GET("v2/users/blocked/packages")
    Observable<BlockedPackagesResponse> blockedPackages(@Header("x-access-token") String token);

    /**
     * Only the token is sent; no org id or code is passed.
     */
    @GET("v2/orgs/details")
    Observable<OrgDetailsResponse> orgDetails(@Header("x-access-token") String token);

    /**
     * Tokenless. orgId is an int, so it is sent on every call, even as 0, while a null
     * countryCode, timeZone or orgCode is left out of the query.
     */
    @GET("v2/orgs/settings")
    Observable<OrgSettingsResponse> orgSettings(@Query("countryCode") String countryCode,
                                                @Query("timeZone") String timeZone,
                                                @Query("orgId") int orgId,
                                                @Query("orgCode") String orgCode);

    /** A null tutorId is left out of the query. */
    @GET("v2/payments/settings")
    Observable<FeeSettingsModel> feeSettings(@Header("x-access-token") String token,
                                             @Query("tutorId") Integer tutorId);

    /**
     * A POST with the token and a caller-built body; the answer parses into CreateLeadResponse.
     */
    @POST("v2/payments/lead")
    Observable<CreateLeadResponse> createLead(@Header("x-access-token") String token,
                                              @Body JsonObject body);

    /**
     * Tokenless; a null orgCode or appVersion is left out of the query.
     */
    @GET("v2/app/force-update")
    Observable<ForceUpdateModel> forceUpdate(@Query("orgCode") String orgCode,
                                             @Query("appVersion") String appVersion);

    // ---- home tabs, a parent's children, a batch's students

    /** A parent passes the selected child's studentId; it is left out otherwise. */
    @GET("v2/users/tabs")
    Observable<co.valmera.app.data.model.tabs.BottomTabsResponse> bottomTabs(
            @Header("x-access-token") String token, @Query("studentId") Integer studentId);

    /**
     * Only the token is sent; the answer is a raw JsonObject read by key.
     */
    @GET("v2/users/children")
    Observable<JsonObject> children(@Header("x-access-token") String token);

    /**
     * Retrofit URL-encodes batchCode into the path, and throws when the call is built if the value
     * is null.
     */
    @GET("v2/batches/{batchCode}")
    Observable<JsonObject> batchDetails(@Header("x-access-token") String token,
                                        @retrofit2.http.Path("batchCode") String batchCode);

    /** Changes a batch: {"name", "subjectIds", "batchCoownerSettings"} (each may be left out); answers as batchDetails. */
    @PUT("v2/batches/{batchCode}")
    Observable<JsonObject> updateBatch(@Header("x-access-token") String token,
                                       @retrofit2.http.Path("batchCode") String batchCode, @Body JsonObject body);

    /** Creates a batch: {"name", "subjectIds"}; answers as batchDetails, with its new batchCode. */
    @POST("v2/batches")
    Observable<JsonObject> createBatch(@Header("x-access-token") String token, @Body JsonObject body);

    /** The organisation's subjects, which a batch's are picked from: {"data": {"subjects": [{"id", "name"}]}}. */
    @GET("v2/subjects")
    Observable<JsonObject> subjects(@Header("x-access-token") String token);

    /**
     * offset and limit page through the students; they and isActive are ints, so all three are
     * sent on every call, while a null studentsType is dropped.
     */
    @GET("v2/batches/{batchCode}/students")
    Observable<co.valmera.app.data.model.studentlist.StudentListModel> batchStudents(
            @Header("x-access-token") String token, @retrofit2.http.Path("batchCode") String batchCode,
            @Query("studentsType") String studentsType, @Query("isActive") int isActive,
            @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Same paging and filters as batchStudents, keyed by an int course id in the path instead of a
     * batch code.
     */
    @GET("v2/courses/{courseId}/students")
    Observable<co.valmera.app.data.model.studentlist.StudentListModel> courseStudents(
            @Header("x-access-token") String token, @retrofit2.http.Path("courseId") int courseId,
            @Query("studentsType") String studentsType, @Query("isActive") int isActive,
            @Query("offset") int offset, @Query("limit") int limit);

    /**
     * A DELETE with both the batch code and the student id in the path and no body.
     */
    @retrofit2.http.DELETE("v2/batches/{batchCode}/students/{studentId}")
    Observable<BaseResponseModel> removeBatchStudent(@Header("x-access-token") String token,
                                                     @retrofit2.http.Path("batchCode") String batchCode,
                                                     @retrofit2.http.Path("studentId") int studentId);

    /** Body: {"isActive": 0 or 1}. */
    @PUT("v2/batches/{batchCode}/students/{studentId}/status")
    Observable<BaseResponseModel> updateBatchStudentStatus(@Header("x-access-token") String token,
                                                           @retrofit2.http.Path("batchCode") String batchCode,
                                                           @retrofit2.http.Path("studentId") int studentId,
                                                           @Body JsonObject body);

    /** Body: {"studentIds": [...]}. */
    @POST("v2/batches/{batchCode}/students")
    Observable<BaseResponseModel> addBatchStudents(@Header("x-access-token") String token,
                                                   @retrofit2.http.Path("batchCode") String batchCode,
                                                   @Body JsonObject body);

    /** Body: {"studentId", "accept", "acceptAll"}. */
    @POST("v2/batches/{batchCode}/requests")
    Observable<BaseResponseModel> answerJoinRequest(@Header("x-access-token") String token,
                                                    @retrofit2.http.Path("batchCode") String batchCode,
                                                    @Body JsonObject body);
    /** A null tutorId is left out of the query. */
    @GET("v2/chat/conversations")
    Observable<ConversationModelV2> conversations(@Header("x-access-token") String token,
                                                  @Query("category") String category,
                                                  @Query("search") String search,
                                                  @Query("offset") int offset,
                                                  @Query("limit") int limit,
                                                  @Query("tutorId") Integer tutorId);

    /**
     * conversationId is a string path segment; a null value makes Retrofit throw when the call is
     * built.
     */
    @GET("v2/chat/conversations/{conversationId}")
    Observable<ConversationDetailsModel> conversation(@Header("x-access-token") String token,
                                                      @Path("conversationId") String conversationId);

    /**
     * Only the token is sent; the answer parses into TutorListModel.
     */
    @GET("v2/chat/tutors")
    Observable<TutorListModel> chatTutors(@Header("x-access-token") String token);

    /**
     * A POST whose caller-built body names what the receipt is for; the answer is the base
     * response.
     */
    @POST("v2/chat/receipts")
    Observable<BaseResponseModel> messageReceipt(@Header("x-access-token") String token, @Body JsonObject body);
    /** selectedIds (comma-separated) is left out when null. */
    @GET("v2/chat/categories")
    Observable<CategoryResponseModel> categories(@Header("x-access-token") String token,
                                                 @Query("selectedIds") String selectedIds);

    /**
     * Saves the picks as a caller-built body and answers with SaveCategoriesResponseModel, not the
     * base response.
     */
    @POST("v2/chat/categories")
    Observable<SaveCategoriesResponseModel> saveCategories(@Header("x-access-token") String token,
                                                           @Body JsonObject body);

    /**
     * Only the token is sent.
     */
    @GET("v2/users/settings")
    Observable<UserSettingsModel> userSettings(@Header("x-access-token") String token);

    /**
     * A POST on the same path as userSettings; it answers with the settings model again.
     */
    @POST("v2/users/settings")
    Observable<UserSettingsModel> updateUserSettings(@Header("x-access-token") String token,
                                                     @Body JsonObject body);

    /**
     * A POST with no body, only the token.
     */
    @POST("v2/users/logout")
    Observable<BaseResponseModel> logout(@Header("x-access-token") String token);
    /** Reports a deeplink that the user opened: {"deeplink":{"screen":...,"paramOne":...}}. */
    @POST("v2/users/deeplink")
    Observable<BaseResponseModel> sendDeeplink(@Header("x-access-token") String token,
                                               @Body JsonObject body);

    /** The cards of a home feed: screen SCREEN_HOME, SCREEN_GROW or SCREEN_STORE, with the tab's query. */
    @GET("v2/users/feed")
    Observable<co.valmera.app.data.model.dynamiccards.FeedResponse> homeFeed(
            @Header("x-access-token") String token, @Query("screen") String screen,
            @Query("query") String query, @Query("categoryId") Integer categoryId);

    /** The user's batches; a parent passes the selected child's studentId. */
    @GET("v2/users/batches")
    Observable<co.valmera.app.data.model.batch.list.BatchesListResponse> userBatches(
            @Header("x-access-token") String token, @Query("studentId") Integer studentId);

    /**
     * Only the token is sent; no user or batch filter is passed.
     */
    @GET("v2/users/reports")
    Observable<co.valmera.app.data.model.reports.ReportsResponse> reports(@Header("x-access-token") String token);

    /**
     * Each id and limit is a boxed Integer, so any left null is dropped from the query, as is a
     * null type.
     */
    @GET("v2/leaderboard")
    Observable<co.valmera.app.data.model.leaderboard.LeaderboardResponse> leaderboard(
            @Header("x-access-token") String token, @Query("type") String type, @Query("testId") Integer testId,
            @Query("batchTestId") Integer batchTestId, @Query("contentId") Integer contentId,
            @Query("courseId") Integer courseId, @Query("limit") Integer limit);
    /**
     * Only the token is sent; the answer parses into ToolbarItemsResponse.
     */
    @GET("v2/home/toolbar")
    Observable<co.valmera.app.data.model.base.ToolbarItemsResponse> toolbarItems(
            @Header("x-access-token") String token);

    /**
     * Only the token is sent; the answer parses into InAppRoadblockResponse.
     */
    @GET("v2/home/roadblocks")
    Observable<co.valmera.app.data.model.common.InAppRoadblockResponse> roadblocks(
            @Header("x-access-token") String token);

    /**
     * The GET on the terms path; its answer is a raw JsonObject read by key.
     */
    @GET("v2/users/terms")
    Observable<JsonObject> termsAndConditions(@Header("x-access-token") String token);

    /**
     * A POST on the same path as termsAndConditions, with no body, only the token.
     */
    @POST("v2/users/terms")
    Observable<BaseResponseModel> acceptTerms(@Header("x-access-token") String token);

    /**
     * A POST whose caller-built body carries the feedback; the answer is the base response.
     */
    @POST("v2/users/feedback")
    Observable<BaseResponseModel> feedback(@Header("x-access-token") String token, @Body JsonObject body);
    /** The organisation's registered users (for its tutors). */
    @GET("v2/orgs/users")
    Observable<co.valmera.app.data.model.base.RegisteredUsersModel> registeredUsers(@Header("x-access-token") String token);

    /** Removes a registered user from the organisation. */
    @retrofit2.http.DELETE("v2/orgs/users/{userId}")
    Observable<BaseResponseModel> removeUser(@Header("x-access-token") String token, @Path("userId") int userId);

    /** A user's profile: its header (metaData) and tabs. */
    @GET("v2/profiles/{userId}/tabs")
    Observable<co.valmera.app.data.model.studentprofile.TabsResponseModel> profileTabs(@Header("x-access-token") String token, @Path("userId") int userId);

    /** Sets a user's profile picture: {"imageUrl": url}, "" to remove it. */
    @POST("v2/profiles/{userId}/image")
    Observable<BaseResponseModel> updateProfileImage(@Header("x-access-token") String token, @Path("userId") int userId,
                                                     @Body JsonObject body);

    /** Saves the signed-in user's profile: {"name", "designation", "profilePic", and a tutor's bank details}. */
    @POST("v2/users/profile")
    Observable<JsonObject> updateProfile(@Header("x-access-token") String token, @Body JsonObject body);

    /** The signed-in tutor's bank details. */
    @GET("v2/tutors/bank-details")
    Observable<co.valmera.app.data.model.payments.TutorBankDetailsModel> getTutorBankDetails(@Header("x-access-token") String token);

    /** Adds a parent to a student: {"studentId", "name", "mobile", "email"}. */
    @POST("v2/parents")
    Observable<BaseResponseModel> addParent(@Header("x-access-token") String token, @Body JsonObject body);

    /** Updates a parent's name and contact: {"name", "mobile", "email", "type"}. */
    @POST("v2/parents/{parentId}")
    Observable<BaseResponseModel> updateParent(@Header("x-access-token") String token, @Path("parentId") int parentId,
                                               @Body JsonObject body);

    /** Activates or deactivates a student: {"isActive": 1 or 0}. */
    @POST("v2/students/{studentId}/active")
    Observable<BaseResponseModel> updateStudentStatus(@Header("x-access-token") String token, @Path("studentId") int studentId,
                                                      @Body JsonObject body);

    /** Uploads a file (its bytes as the body) for the tutor; the answer holds its url. */
    @POST("v2/files")
    Observable<co.valmera.app.data.model.upload.FileUploadModel> uploadFile(@Header("x-access-token") String token, @Query("fileName") String fileName,
                                           @Query("tutorId") int tutorId, @Body okhttp3.RequestBody file);

    // ---- the tutor home's batches tab and the timetable

    /** The user's batches, each with its current students (the batches tab's cards). */
    @GET("v2/users/batches")
    Observable<co.valmera.app.data.model.batchV2.BatchesListingModel> batchesListing(@Header("x-access-token") String token);

    /** The events of the user's batches. */
    @GET("v2/events")
    Observable<co.valmera.app.data.model.timetable.EventsResponse> events(@Header("x-access-token") String token);

    /** Creates an event: {"name", "eventDateTime", "batchIds", "notifyStudents"}. */
    @POST("v2/events")
    Observable<BaseResponseModel> createEvent(@Header("x-access-token") String token, @Body JsonObject body);

    /** Changes an event's name, time and notifyStudents. */
    @PUT("v2/events/{eventId}")
    Observable<BaseResponseModel> updateEvent(@Header("x-access-token") String token, @Path("eventId") int eventId,
                                              @Body JsonObject body);

    /** The signed-in user's notifications of a type: RECEIVED, SENT or SCHEDULED. */
    @GET("v2/notifications")
    Observable<co.valmera.app.data.model.notifications.NotificationsResponse> notifications(
            @Header("x-access-token") String token, @Query("type") String type);

    /**
     * The id is a String path segment here, unlike the int ids of the class and announcement
     * paths.
     */
    @PUT("v2/notifications/{id}/read")
    Observable<BaseResponseModel> markNotificationRead(@Header("x-access-token") String token, @Path("id") String id);

    /**
     * A DELETE on the same string-id path that markNotificationRead extends with /read.
     */
    @retrofit2.http.DELETE("v2/notifications/{id}")
    Observable<BaseResponseModel> deleteNotification(@Header("x-access-token") String token, @Path("id") String id);

    // ---- batches and classes: a batch's tabs and its classes (timings)

    /** The tabs of a batch's screen: {"data": {"tabs": [{"tabId", "label", "order", "isActive"}]}}. */
    @GET("v2/batch-tabs/{batchCode}")
    Observable<co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings> batchTabs(
            @Header("x-access-token") String token, @Path("batchCode") String batchCode);

    /** Whether a batch's video may be played. */
    @GET("v2/batches/{batchCode}/videos/{videoId}/status")
    Observable<co.valmera.app.data.model.batch.list.ResourceStatusResponseModel> resourceStatus(
            @Header("x-access-token") String token, @Path("batchCode") String batchCode, @Path("videoId") String videoId);

    /** A batch's classes on a date (yyyy-MM-dd; all of them when it is null), those whose subject, faculty or name has the search text, a page at a time. */
    @GET("v2/classes")
    Observable<JsonObject> batchClasses(@Header("x-access-token") String token, @Query("batchId") int batchId,
                                        @Query("date") String date, @Query("search") String search,
                                        @Query("offset") int offset, @Query("limit") int limit);

    /** Creates a batch's classes: {"batchId", "timing"} (one-time) or {"batchId", "days"} (weekly). */
    @POST("v2/classes")
    Observable<BaseResponseModel> createClasses(@Header("x-access-token") String token, @Body JsonObject body);

    /** Changes a class: {"batchId", "start", "end", "subjectId", "facultyId", "className", "date"}. */
    @PUT("v2/classes/{classId}")
    Observable<BaseResponseModel> updateClass(@Header("x-access-token") String token, @Path("classId") int classId,
                                              @Body JsonObject body);

    /**
     * A DELETE with the int class id in the path and no body.
     */
    @retrofit2.http.DELETE("v2/classes/{classId}")
    Observable<BaseResponseModel> deleteClass(@Header("x-access-token") String token, @Path("classId") int classId);

    /** The subjects a batch's classes can have: {"data": {"subjects": [{"id", "name"}]}}. */
    @GET("v2/classes/subjects")
    Observable<JsonObject> classSubjects(@Header("x-access-token") String token, @Query("batchId") int batchId);

    /** A subject's chapters with their topics: {"data": {"chapters": [{"id", "name", "topics": [{"id", "name"}]}]}}. */
    @GET("v2/classes/subjects/{subjectId}/chapters")
    Observable<JsonObject> subjectChapters(@Header("x-access-token") String token, @Path("subjectId") int subjectId);

    /** A student's batches with the student's progress in each (a profile's Batches tab). */
    @GET("v2/batch-progress")
    Observable<co.valmera.app.data.model.studentprofile.batch.BatchProgressModel.Response> batchProgress(
            @Header("x-access-token") String token, @Query("userId") int userId);

    /** The faculties who can take a batch's classes: {"data": {"faculties": [{"id", "name"}]}}. */
    @GET("v2/classes/faculties")
    Observable<JsonObject> classFaculties(@Header("x-access-token") String token, @Query("batchCode") String batchCode);

    // ---- chat window

    /** lastMessageId (left out when null) pages back; parentMessageId and childMessageId ask for the span between them. */
    @GET("v2/chat/conversations/{conversationId}/messages")
    Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse> conversationMessages(@Header("x-access-token") String token,
                                                                   @Path("conversationId") String conversationId,
                                                                   @Query("lastMessageId") String lastMessageId,
                                                                   @Query("parentMessageId") String parentMessageId,
                                                                   @Query("childMessageId") String childMessageId);

    /**
     * limit comes before offset in this signature, the reverse of chatFilters' order, so callers
     * must pass them in this order.
     */
    @GET("v2/chat/conversations/{conversationId}/participants")
    Observable<co.valmera.app.data.model.chatV2.ParticipantsResponseModel> participants(@Header("x-access-token") String token,
                                                        @Path("conversationId") String conversationId,
                                                        @Query("search") String search, @Query("limit") int limit,
                                                        @Query("offset") int offset);

    /**
     * participantId is an int and is sent on every call; the answer is a
     * CreateConversationResponse, the model startConversation also returns.
     */
    @GET("v2/chat/conversations/check")
    Observable<co.valmera.app.data.model.chat.CreateConversationResponse> checkConversation(@Header("x-access-token") String token,
                                                               @Query("participantId") int participantId);

    /**
     * A POST whose caller-built body describes the new conversation; it answers the same model as
     * checkConversation.
     */
    @POST("v2/chat/conversations")
    Observable<co.valmera.app.data.model.chat.CreateConversationResponse> startConversation(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST, not a DELETE, so the messages to delete travel in the body.
     */
    @POST("v2/chat/messages/delete")
    Observable<BaseResponseModel> deleteMessages(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST whose body names the conversation to leave; the answer is the base response.
     */
    @POST("v2/chat/conversations/leave")
    Observable<BaseResponseModel> leaveConversation(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST with the changed fields in a caller-built body.
     */
    @POST("v2/chat/conversations/update")
    Observable<BaseResponseModel> updateConversation(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST with the permission change in a caller-built body; the answer is the base response.
     */
    @POST("v2/chat/conversations/permission")
    Observable<BaseResponseModel> updateConversationPermission(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * The GET on the path that reportConversation posts to; the answer parses into
     * ReportConversationModel.
     */
    @GET("v2/chat/report")
    Observable<co.valmera.app.data.model.chatV2.ReportConversationModel> reportMeta(@Header("x-access-token") String token);

    /**
     * Unlike the JsonObject bodies around it, the body is a typed ReportAbusiveChat that
     * Retrofit's converter serializes.
     */
    @POST("v2/chat/report")
    Observable<BaseResponseModel> reportConversation(@Header("x-access-token") String token, @Body co.valmera.app.data.model.chatV2.ReportAbusiveChat body);

    // ---- chat: recipients and groups

    @GET("v2/chat/filters")
    Observable<co.valmera.app.data.model.chatV2.filters.FiltersData> chatFilters(@Header("x-access-token") String token, @Query("type") String type,
                                                 @Query("search") String search, @Query("offset") int offset);

    /**
     * batchIds, courseIds, appDownloadIds and userTypeIds are single strings, so a caller joins
     * any lists itself. A null one is dropped, and offset and limit are sent on every call.
     */
    @GET("v2/chat/recipients")
    Observable<co.valmera.app.data.model.chatV2.RecipientsResponseModel> chatRecipients(@Header("x-access-token") String token,
                                                        @Query("conversationId") String conversationId,
                                                        @Query("search") String search, @Query("offset") int offset,
                                                        @Query("limit") int limit, @Query("batchIds") String batchIds,
                                                        @Query("courseIds") String courseIds,
                                                        @Query("appDownloadIds") String appDownloadIds,
                                                        @Query("userTypeIds") String userTypeIds);

    /**
     * A POST with the participants to add in a caller-built body.
     */
    @POST("v2/chat/groups/participants")
    Observable<BaseResponseModel> addChatParticipants(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST with the group's changed fields in a caller-built body.
     */
    @POST("v2/chat/groups/update")
    Observable<BaseResponseModel> updateGroup(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * Returns a Retrofit Call, not an Observable: the caller must execute or enqueue it, and each
     * Call runs only once unless cloned.
     */
    @POST("v2/files/signed")
    retrofit2.Call<co.valmera.app.data.model.s3Upload.UploadResponseModel> signedUploadUrls(@Header("x-access-token") String token,
                                                                                          @Body JsonObject body);

    // ---- fees

    /** A student's instalments, due, upcoming and paid (categoryId: left out when null). */
    @GET("v2/payments/users/{userId}")
    Observable<co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel> userPayments(
            @Header("x-access-token") String token, @Path("userId") int userId, @Query("categoryId") Integer categoryId);

    /** Records an offline payment of an instalment: {"paymentMode", "receiptDate", "remarks", "sendSMS", "sendInvoice", "tutorId"}. */
    @POST("v2/payments/instalments/{instalmentId}/payment")
    Observable<BaseResponseModel> recordPayment(@Header("x-access-token") String token, @Path("instalmentId") int instalmentId,
                                                @Body JsonObject body);

    /** Reports an instalment paid through the gateway by its student: {"paymentId"}. */
    @POST("v2/payments/instalments/{instalmentId}/online")
    Observable<BaseResponseModel> payInstalmentOnline(@Header("x-access-token") String token, @Path("instalmentId") int instalmentId,
                                                      @Body JsonObject body);

    /** Reminds a student of an instalment: {"userFeeId", "instalmentId", "userId"}. */
    @POST("v2/payments/reminders")
    Observable<BaseResponseModel> feeReminder(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * The int record id is a path segment; the answer is a FeeRecordResponse, as updateFeeRecord
     * also returns.
     */
    @GET("v2/payments/records/{recordId}")
    Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> feeRecord(
            @Header("x-access-token") String token, @Path("recordId") int recordId);

    /** Replaces a fee record's instalments (the record as the app holds it). */
    @PUT("v2/payments/records/{recordId}")
    Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> updateFeeRecord(
            @Header("x-access-token") String token, @Path("recordId") int recordId,
            @Body co.valmera.app.data.model.payments.feerecord.FeeRecord body);

    /** Changes the fee settings: {"tutorId", "notifications": {"1", "3", "7"}}. */
    @PUT("v2/payments/settings")
    Observable<FeeSettingsModel> updateFeeSettings(@Header("x-access-token") String token, @Body JsonObject body);

    /** Turns EzCred EMI on or off: {"feeSettingsId", "status", "tutorId"}. */
    @PUT("v2/payments/settings/ezcredit")
    Observable<FeeSettingsModel> ezCreditStatus(@Header("x-access-token") String token, @Body JsonObject body);

    /** The caretakers of a list: FEES or ENQUIRIES. */
    @GET("v2/payments/caretakers")
    Observable<co.valmera.app.data.model.caretaker.GetCaretakersModel> caretakers(
            @Header("x-access-token") String token, @Query("type") String type);

    /** Adds a caretaker ({"type", "name", "mobile"}) or, with its "id", changes one ({"isActive"}). */
    @POST("v2/payments/caretakers")
    Observable<BaseResponseModel> saveCaretaker(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * Only the token is sent; the answer parses into FeeStructuresResponse.
     */
    @GET("v2/payments/structures")
    Observable<co.valmera.app.data.model.payments.structure.FeeStructuresResponse> feeStructures(@Header("x-access-token") String token);

    /** A new fee record, one for each of its students (localSelectedStudents). */
    @POST("v2/payments/records")
    Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> createFeeRecord(
            @Header("x-access-token") String token, @Body co.valmera.app.data.model.payments.feerecord.FeeRecord body);
    // ---- coupons (list, create, details, courses and students, history)

    @GET("v2/coupons")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel> coupons(
            @Header("x-access-token") String token, @Query("offset") int offset, @Query("limit") int limit,
            @Query("search") String search);

    /**
     * The code goes in the query here, while the other coupon calls put it in the path.
     */
    @GET("v2/coupons/availability")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> couponAvailability(
            @Header("x-access-token") String token, @Query("code") String code);

    /**
     * The code is a path segment that Retrofit URL-encodes; a null code makes Retrofit throw when
     * the call is built.
     */
    @GET("v2/coupons/{code}")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> coupon(
            @Header("x-access-token") String token, @Path("code") String code);

    /**
     * Same path as coupon plus /details, answering the richer CouponDetailResponse.
     */
    @GET("v2/coupons/{code}/details")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse> couponDetails(
            @Header("x-access-token") String token, @Path("code") String code);

    /**
     * A POST with the coupon's fields in a caller-built body; it answers the same CouponBaseModel
     * as coupon.
     */
    @POST("v2/coupons")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> createCoupon(
            @Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A PUT on the coupon's path with the changed fields; it answers with CouponBaseModel.
     */
    @PUT("v2/coupons/{code}")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCoupon(
            @Header("x-access-token") String token, @Path("code") String code, @Body JsonObject body);

    /**
     * A PUT of the status body; the answer is a CouponStatusResponse, as deleteCoupon and
     * couponLimits also return.
     */
    @PUT("v2/coupons/{code}/status")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> couponStatus(
            @Header("x-access-token") String token, @Path("code") String code, @Body JsonObject body);

    /**
     * A DELETE with no body that answers the same CouponStatusResponse as couponStatus.
     */
    @retrofit2.http.DELETE("v2/coupons/{code}")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> deleteCoupon(
            @Header("x-access-token") String token, @Path("code") String code);

    /**
     * A PUT of the limits body on the coupon's path; the answer is a CouponStatusResponse.
     */
    @PUT("v2/coupons/{code}/limits")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> couponLimits(
            @Header("x-access-token") String token, @Path("code") String code, @Body JsonObject body);

    /**
     * A PUT of the coupon's course list, answering CouponBaseModel.
     */
    @PUT("v2/coupons/{code}/courses")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCouponCourses(
            @Header("x-access-token") String token, @Path("code") String code, @Body JsonObject body);

    /**
     * The GET on the path updateCouponCourses writes; its answer uses the same CourseListModel as
     * couponCourseChoices.
     */
    @GET("v2/coupons/{code}/courses")
    Observable<co.valmera.app.data.model.videostore.course.CourseListModel> couponCourses(
            @Header("x-access-token") String token, @Path("code") String code);

    /**
     * A PUT of the coupon's student list, answering CouponBaseModel.
     */
    @PUT("v2/coupons/{code}/students")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCouponStudents(
            @Header("x-access-token") String token, @Path("code") String code, @Body JsonObject body);

    /**
     * The GET on the path updateCouponStudents writes; it answers the same model as
     * couponStudentChoices.
     */
    @GET("v2/coupons/{code}/students")
    Observable<couponselection.CouponSelectionModel> couponStudents(
            @Header("x-access-token") String token, @Path("code") String code);

    /**
     * The answer parses into CouponHistoryBaseModel, as couponUsage's also does.
     */
    @GET("v2/coupons/{code}/history")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel> couponHistory(
            @Header("x-access-token") String token, @Path("code") String code);

    /**
     * Same answer model as couponHistory, read from the usage path.
     */
    @GET("v2/coupons/{code}/usage")
    Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel> couponUsage(
            @Header("x-access-token") String token, @Path("code") String code);

    /**
     * offset is an int and is sent on every call; a null search or filters is dropped, and filters
     * is one string the caller encodes.
     */
    @GET("v2/coupons/courses")
    Observable<co.valmera.app.data.model.videostore.course.CourseListModel> couponCourseChoices(
            @Header("x-access-token") String token, @Query("offset") int offset, @Query("search") String search,
            @Query("filters") String filters);

    /**
     * Same paging and filter rules as couponCourseChoices, listing students instead of courses.
     */
    @GET("v2/coupons/students")
    Observable<couponselection.CouponSelectionModel> couponStudentChoices(
            @Header("x-access-token") String token, @Query("offset") int offset, @Query("search") String search,
            @Query("filters") String filters);

    /**
     * A null type is dropped from the query.
     */
    @GET("v2/coupons/filters")
    Observable<genericfilters.GenericFiltersModel> couponFilters(
            @Header("x-access-token") String token, @Query("type") String type);

    // ---- recharge and pay

    /** The organisation's SMS credits: {"data": {"smsLeft", "minimumSMS", "perSmsCost", "tax", ...}}. */
    @GET("v2/sms/credits")
    Observable<co.valmera.app.data.model.sms.SmsDetailsModel> smsDetails(@Header("x-access-token") String token);

    /** Credits a paid SMS recharge: {"paymentId", "amount", "count"}. */
    @POST("v2/sms/recharge")
    Observable<BaseResponseModel> smsRecharge(@Header("x-access-token") String token, @Body JsonObject body);

    /** The organisation's live-class hours: {"data": {"durationLeft", "minimumLive", "perLiveCost", "tax", ...}}. */
    @GET("v2/live/credits")
    Observable<co.valmera.app.data.model.liveClasses.LiveStreamResponseModel> liveStreamDetails(@Header("x-access-token") String token);

    /** Credits a paid live-hours recharge: {"paymentId", "amount", "count"}. */
    @POST("v2/live/recharge")
    Observable<BaseResponseModel> liveStreamRecharge(@Header("x-access-token") String token, @Body JsonObject body);

    // ---- common recharge

    /** What the organisation has left: {"data": {"smsCount", "emailCount", "liveCreditCount"}}. */
    @GET("v2/recharge/header")
    Observable<co.valmera.app.data.model.credit.HeaderResponseModel> rechargeHeader(@Header("x-access-token") String token);

    /** The organisation's email credits, in the SMS credits' shape. */
    @GET("v2/email/credits")
    Observable<co.valmera.app.data.model.sms.SmsDetailsModel> emailDetails(@Header("x-access-token") String token);

    /** Credits a paid email recharge: {"paymentId", "amount", "count"}. */
    @POST("v2/email/recharge")
    Observable<BaseResponseModel> emailRecharge(@Header("x-access-token") String token, @Body JsonObject body);

    /** The wallet: {"data": {"availableCredits"}}. */
    @GET("v2/wallet")
    Observable<JsonObject> walletBalance(@Header("x-access-token") String token);

    /** An order that adds money to the wallet: {"amount"} gives {"data": {"orderId", "amount"}}. */
    @POST("v2/wallet/orders")
    Observable<JsonObject> walletOrder(@Header("x-access-token") String token, @Body JsonObject body);

    /** An order's status: {"data": {"status"}}. */
    @GET("v2/wallet/orders/{orderId}")
    Observable<JsonObject> walletOrderStatus(@Header("x-access-token") String token, @Path("orderId") String orderId);

    /** Pays a recharge from the wallet: {"amount", "count", "rechargeTypeId"}. */
    @POST("v2/wallet/pay")
    Observable<BaseResponseModel> walletPay(@Header("x-access-token") String token, @Body JsonObject body);

    // ---- enquiries

    /** One enquiry: {"data": Enquiry}; tutorId is the caretaker's picked tutor, absent for the user's own. */
    @GET("v2/enquiries/{id}")
    Observable<JsonObject> enquiry(@Header("x-access-token") String token, @Path("id") int id, @Query("tutorId") Integer tutorId);

    /** Changes an enquiry's details: {"name", "mobile", "subject", "source", "notes"}; answers {"data": Enquiry}. */
    @PUT("v2/enquiries/{id}")
    Observable<JsonObject> updateEnquiry(@Header("x-access-token") String token, @Path("id") int id, @Body JsonObject body);

    /**
     * tutorId is boxed, so it is dropped from the query when null.
     */
    @retrofit2.http.DELETE("v2/enquiries/{id}")
    Observable<BaseResponseModel> deleteEnquiry(@Header("x-access-token") String token, @Path("id") int id, @Query("tutorId") Integer tutorId);

    /** The enquiry's batch text and activities: {"data": {"batchData", "enquiryActivities"}}. */
    @GET("v2/enquiries/{id}/activities")
    Observable<co.valmera.app.data.model.enquiry.EnquiryListActivityModel> enquiryActivities(
            @Header("x-access-token") String token, @Path("id") int id, @Query("tutorId") Integer tutorId);

    /** Adds an activity, or changes the one whose "id" is given: {"id", "type", "time", "tutorId"}. */
    @POST("v2/enquiries/{id}/activities")
    Observable<BaseResponseModel> updateEnquiryActivity(@Header("x-access-token") String token, @Path("id") int id, @Body JsonObject body);

    /** Marks an activity: {"status": "done" | "missed", "tutorId"}. */
    @PUT("v2/enquiries/{id}/activities/{activityId}/status")
    Observable<BaseResponseModel> enquiryActivityStatus(@Header("x-access-token") String token, @Path("id") int id,
                                                       @Path("activityId") int activityId, @Body JsonObject body);

    /** Changes the enquiry's status: {"status", "tutorId"}. */
    @PUT("v2/enquiries/{id}/status")
    Observable<BaseResponseModel> enquiryStatus(@Header("x-access-token") String token, @Path("id") int id, @Body JsonObject body);

    /** Adds the enquirer as a student to batches: {"name", "mobile", "batchIds"}. */
    @POST("v2/enquiries/{id}/students")
    Observable<BaseResponseModel> enquiryStudent(@Header("x-access-token") String token, @Path("id") int id, @Body JsonObject body);

    /** The enquiry's history: {"data": [EnquiryHistory]}. */
    @GET("v2/enquiries/{id}/history")
    Observable<co.valmera.app.data.model.enquiry.EnquiryHistoryList> enquiryHistory(@Header("x-access-token") String token, @Path("id") int id);

    // ---- notices and messages

    /** {"data": {"responseData": {"appDownloads", "batchData", "courseData"}}}, each [{"name", "value"}]. */
    @GET("v2/notification-recipients")
    Observable<co.valmera.app.data.model.notifications.NotificationRecipientsModel> notificationRecipients(@Header("x-access-token") String token);

    /** {"data": {"landingPages": [{"name", "value", "type", "paramOne": {"label", "values"}}], "totalNotificationsSent"}}. */
    @GET("v2/notification-landing-screens")
    Observable<co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel.Response> notificationLandingScreens(@Header("x-access-token") String token);

    /**
     * A POST with the whole notification in a caller-built body.
     */
    @POST("v2/custom-notifications")
    Observable<BaseResponseModel> createNotification(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * The notification id is a String path segment, with the new content as a PUT body.
     */
    @PUT("v2/custom-notifications/{id}")
    Observable<BaseResponseModel> editNotification(@Header("x-access-token") String token, @Path("id") String id, @Body JsonObject body);

    /** {"data": {"smsLength", "smsPercentage", "showInfoMessage", "infoMessage", "infoMessageList"}}. */
    @POST("v2/sms/count")
    Observable<co.valmera.app.data.model.sms.SmsCountDetailModel.Response> smsCount(@Header("x-access-token") String token, @Body JsonObject body);

    /** {"data": {"batchesList": [{"id", "batchCode", "name"}]}}. */
    @GET("v2/announcements/batches")
    Observable<co.valmera.app.data.model.batch.list.GetBatchesModel> announcementBatches(@Header("x-access-token") String token);

    /** {"data": {"notices": [{"id", "description", "time", "tutorName", "createdByUser", "isEditable", "attachments"}]}}. */
    @GET("v2/announcements")
    Observable<co.valmera.app.data.model.notices.history.NoticeHistoryResponse> announcements(@Header("x-access-token") String token, @Query("batchCode") String batchCode);

    /**
     * Same path and answer model as announcements, filtered by courseId instead of batchCode; the
     * int is sent on every call.
     */
    @GET("v2/announcements")
    Observable<co.valmera.app.data.model.notices.history.NoticeHistoryResponse> courseAnnouncements(@Header("x-access-token") String token, @Query("courseId") int courseId);

    /**
     * A POST with the announcement in a caller-built body; the answer is the base response.
     */
    @POST("v2/announcements")
    Observable<BaseResponseModel> createAnnouncement(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * AnnouncementPresenter.editNotice sends message, an optional courseId and attachments here.
     */
    @PUT("v2/announcements/{id}")
    Observable<BaseResponseModel> editAnnouncement(@Header("x-access-token") String token, @Path("id") int id, @Body JsonObject body);

    /**
     * A DELETE with the int id in the path and no body; AnnouncementPresenter.deleteNotice calls
     * it through the data manager.
     */
    @retrofit2.http.DELETE("v2/announcements/{id}")
    Observable<BaseResponseModel> deleteAnnouncement(@Header("x-access-token") String token, @Path("id") int id);

    /**
     * A POST with the broadcast in a caller-built body.
     */
    @POST("v2/chat/broadcast")
    Observable<BaseResponseModel> sendBroadcast(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST with the SMS in a caller-built body; the answer is the base response.
     */
    @POST("v2/enquiries/sms")
    Observable<BaseResponseModel> sendEnquirySms(@Header("x-access-token") String token, @Body JsonObject body);

    // ---- courses

    /** A course's detail: {"data": {"id", "name", "price", "discount", "batches", ...}}. */
    @GET("v2/courses/detail")
    Observable<co.valmera.app.data.model.videostore.course.CourseDetailModel.Response> courseDetail(
            @Header("x-access-token") String token, @retrofit2.http.Query("courseId") int courseId);

    /** Reports a course paid through the gateway: {"courseId", "paymentId", "amount"}. */
    @POST("v2/courses/payment")
    Observable<BaseResponseModel> coursePayment(@Header("x-access-token") String token, @Body JsonObject body);

    /** A folder of a course's content: {"data": {"contents": [...]}}. */
    @GET("v2/courses/contents")
    Observable<co.valmera.app.data.model.videostore.content.ContentListModel> courseContents(
            @Header("x-access-token") String token, @retrofit2.http.Query("courseId") int courseId,
            @retrofit2.http.Query("batchCode") String batchCode, @retrofit2.http.Query("folderId") int folderId);

    // ---- a course's page (online batch detail) and its recommended bundle

    @GET("v2/courses/overview")
    Observable<co.valmera.app.data.model.videostore.overview.GetOverviewModel> courseOverview(@Header("x-access-token") String token, @retrofit2.http.Query("courseId") int courseId);

    /**
     * Answers the same model as batchTabs, keyed by course id instead of batch code.
     */
    @GET("v2/courses/tabs")
    Observable<co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings> courseTabs(
            @Header("x-access-token") String token, @retrofit2.http.Query("courseId") int courseId);

    /**
     * A POST of the order body; the answer parses into DataCart.Response.
     */
    @POST("v2/courses/orders")
    Observable<co.valmera.app.data.model.bundlerecommendation.DataCart.Response> courseOrder(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * orgId is an int and is sent on every call; a null type is dropped from the query.
     */
    @GET("v2/payments/gateways")
    Observable<co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse> paymentGateways(@Header("x-access-token") String token,
            @retrofit2.http.Query("orgId") int orgId, @retrofit2.http.Query("type") String paymentType);

    /**
     * A POST with the course settings in a caller-built body.
     */
    @POST("v2/courses/settings")
    Observable<BaseResponseModel> courseSettings(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST, not a PUT, with the course's changes in the body.
     */
    @POST("v2/courses/edit")
    Observable<BaseResponseModel> editCourse(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A DELETE that passes the course id as a query value rather than a path segment, on the same
     * path as courseDetail.
     */
    @retrofit2.http.DELETE("v2/courses/detail")
    Observable<BaseResponseModel> removeCourse(@Header("x-access-token") String token, @retrofit2.http.Query("courseId") int courseId);

    /**
     * Only the token is sent; no course id is passed.
     */
    @GET("v2/courses/state")
    Observable<co.valmera.app.data.model.videostore.overview.GetOverviewModel.StateResponse> courseState(@Header("x-access-token") String token);

    /**
     * Its BaseBundleModel is the model that RecommendBundleAdapter.bindBundle lists.
     */
    @GET("v2/courses/bundle")
    Observable<co.valmera.app.data.model.bundlerecommendation.BaseBundleModel> courseBundle(@Header("x-access-token") String token, @retrofit2.http.Query("courseId") int courseId);

    /**
     * courseIds is one string the caller builds; when null it is dropped, while courseId is sent
     * on every call.
     */
    @GET("v2/courses/coupons")
    Observable<co.valmera.app.data.model.videostore.overview.CourseCouponsModel> courseCoupons(@Header("x-access-token") String token,
            @retrofit2.http.Query("courseId") int courseId, @retrofit2.http.Query("courseIds") String courseIds);

    // ---- homework and tests

    @GET("v2/homework")
    Observable<co.valmera.app.data.model.homework.AssignmentDetail.ListResponse> batchHomework(@Header("x-access-token") String token, @Query("batchCode") String batchCode);

    /**
     * Same path and list model as batchHomework, filtered by an int userId instead of a batch
     * code.
     */
    @GET("v2/homework")
    Observable<co.valmera.app.data.model.homework.AssignmentDetail.ListResponse> userHomework(@Header("x-access-token") String token, @Query("userId") int userId);

    /**
     * The int homework id is a path segment.
     */
    @GET("v2/homework/{homeworkId}")
    Observable<co.valmera.app.data.model.homework.AssignmentDetail.Response> homeworkDetail(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId);

    /**
     * Pages by page number, not offset; a null search or status is dropped.
     */
    @GET("v2/homework/{homeworkId}/students")
    Observable<co.valmera.app.data.model.homework.AssignmentStudentDetailsModel.Response> homeworkStudents(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId,
            @Query("page") int page, @Query("search") String search, @Query("status") String status);

    /**
     * A DELETE with the homework id in the path and no body.
     */
    @retrofit2.http.DELETE("v2/homework/{homeworkId}")
    Observable<BaseResponseModel> deleteHomework(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId);

    /**
     * Both ids are path segments.
     */
    @GET("v2/homework/{homeworkId}/students/{studentHwId}")
    Observable<co.valmera.app.data.model.homework.AssignmentStudentDetail.Response> studentHomework(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId,
            @Path("studentHwId") int studentHwId);

    /**
     * Same path as studentHomework; a POST of the review body.
     */
    @POST("v2/homework/{homeworkId}/students/{studentHwId}")
    Observable<BaseResponseModel> reviewStudentHomework(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId,
            @Path("studentHwId") int studentHwId, @Body JsonObject body);

    /**
     * Only the homework id is passed; no student id is sent.
     */
    @GET("v2/homework/{homeworkId}/mine")
    Observable<co.valmera.app.data.model.homework.AssignmentStudentDetail.Response> myHomework(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId);

    /**
     * A POST of the submission body.
     */
    @POST("v2/homework/{homeworkId}/submit")
    Observable<BaseResponseModel> submitHomework(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId, @Body JsonObject body);

    /**
     * The answer is raw JSON that the caller reads by key.
     */
    @POST("v2/subjective-tests/{testId}/answer-sheets")
    Observable<JsonObject> submitSubjectiveTestAnswers(@Header("x-access-token") String token, @Path("testId") int testId, @Body JsonObject body);

    /**
     * A POST with the new homework in a caller-built body.
     */
    @POST("v2/homework")
    Observable<BaseResponseModel> createHomework(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A PUT of the homework's changes.
     */
    @PUT("v2/homework/{homeworkId}")
    Observable<BaseResponseModel> updateHomework(@Header("x-access-token") String token, @Path("homeworkId") int homeworkId, @Body JsonObject body);

    /**
     * A POST with the folder's fields in a caller-built body.
     */
    @POST("v2/free-resources/folders")
    Observable<BaseResponseModel> createFreeResourceFolder(@Header("x-access-token") String token, @Body JsonObject body);

    // ---- tests of a batch

    @GET("v2/tests")
    Observable<co.valmera.app.data.model.tests.TestsResponse> batchTests(@Header("x-access-token") String token, @Query("batchCode") String batchCode);

    /**
     * Same path and model as batchTests, filtered by userId instead of a batch code.
     */
    @GET("v2/tests")
    Observable<co.valmera.app.data.model.tests.TestsResponse> userTests(@Header("x-access-token") String token, @Query("userId") int userId);

    /**
     * The body is a typed TestBaseModel serialized by the converter, not a JsonObject.
     */
    @POST("v2/tests")
    Observable<co.valmera.app.data.model.tests.TestResponse> createTest(@Header("x-access-token") String token, @Body co.valmera.app.data.model.base.TestBaseModel test);

    /**
     * Keyed by batchTestId, the same id that updateTest and deleteTest use.
     */
    @GET("v2/tests/{batchTestId}/stats")
    Observable<co.valmera.app.data.model.tests.stats.BatchStats.Response> testStats(@Header("x-access-token") String token, @Path("batchTestId") int batchTestId);

    /**
     * A POST of the marks body on the test's path.
     */
    @POST("v2/tests/{batchTestId}/marks")
    Observable<BaseResponseModel> uploadTestMarks(@Header("x-access-token") String token, @Path("batchTestId") int batchTestId, @Body JsonObject body);

    /**
     * A PUT of the test's changes.
     */
    @PUT("v2/tests/{batchTestId}")
    Observable<BaseResponseModel> updateTest(@Header("x-access-token") String token, @Path("batchTestId") int batchTestId, @Body JsonObject body);

    /**
     * A DELETE with the batchTestId in the path and no body.
     */
    @retrofit2.http.DELETE("v2/tests/{batchTestId}")
    Observable<BaseResponseModel> deleteTest(@Header("x-access-token") String token, @Path("batchTestId") int batchTestId);

    // ---- a profile's info sections (EditUserProfile)

    @GET("v2/profiles/{userId}/sections")
    Observable<JsonObject> profileSections(@Header("x-access-token") String token, @Path("userId") int userId);

    /**
     * A POST that takes the sections in a caller-built body; no user id appears in the path.
     */
    @POST("v2/profiles/sections")
    Observable<BaseResponseModel> saveProfileSections(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * The answer parses into VerifyEmailResponseModel.
     */
    @POST("v2/profiles/email/verify")
    Observable<co.valmera.app.data.model.editProfile.VerifyEmailResponseModel> verifyProfileEmail(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * The answer is raw JSON read by key.
     */
    @POST("v2/profiles/otp")
    Observable<JsonObject> sendProfileOtp(@Header("x-access-token") String token, @Body JsonObject body);

    /**
     * A POST whose caller-built body is checked; the answer is the base response.
     */
    @POST("v2/profiles/otp/verify")
    Observable<BaseResponseModel> verifyProfileOtp(@Header("x-access-token") String token, @Body JsonObject body);

    // ---- live classes

    @GET("v2/live/courses")
    Observable<co.valmera.app.data.model.liveClasses.courseList.CourseListResponseModel> liveCourses(@Header("x-access-token") String token,
            @Query("search") String search, @Query("page") int page, @Query("pageSize") int pageSize, @Query("courseIds") String courseIds);

    /**
     * parentFolderId is an int and is sent on every call; a null courseIds string is dropped.
     */
    @GET("v2/live/folders")
    Observable<JsonObject> liveFolders(@Header("x-access-token") String token, @Query("courseIds") String courseIds, @Query("parentFolderId") int parentFolderId);

    /**
     * A POST with the join body; the answer is raw JSON.
     */
    @POST("v2/live/sessions/{sessionId}/join")
    Observable<JsonObject> joinLiveSession(@Header("x-access-token") String token, @Path("sessionId") int sessionId, @Body JsonObject body);

    /**
     * Answers with EndLiveClassResponseModel rather than the base response.
     */
    @POST("v2/live/sessions/{sessionId}/end")
    Observable<co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel> endLiveSession(@Header("x-access-token") String token, @Path("sessionId") int sessionId, @Body JsonObject body);

    /**
     * The answer is raw JSON read by key.
     */
    @GET("v2/live/sessions/{sessionId}/survey")
    Observable<JsonObject> liveSurvey(@Header("x-access-token") String token, @Path("sessionId") int sessionId);

    /**
     * A POST of the feedback body on the session's path.
     */
    @POST("v2/live/sessions/{sessionId}/feedback")
    Observable<BaseResponseModel> liveFeedback(@Header("x-access-token") String token, @Path("sessionId") int sessionId, @Body JsonObject body);

    /**
     * The answer is raw JSON read by key.
     */
    @GET("v2/live/sessions/{sessionId}")
    Observable<JsonObject> liveSession(@Header("x-access-token") String token, @Path("sessionId") int sessionId);
}
