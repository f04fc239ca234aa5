/*
 * Keeps the app's local state in one private SharedPreferences file and forwards backend requests
 * to the injected ApiEndpoints, so callers reach both storage and network through the ApiService
 * methods. Scalar values go through small typed helpers that write with apply(). Structured values
 * are serialized to JSON with Gson, and downloaded items are handed to an OfflineStore built from
 * the same Context. Three key groups decide what the clearing calls erase: clearAuth drops
 * AUTH_KEYS, clearSession drops AUTH_KEYS and LEFTOVER_KEYS, and resetSession drops LEFTOVER_KEYS,
 * so any key outside those groups survives all three. Network methods mostly return the endpoint's
 * Observable untouched and leave subscription and threading to the caller; fetchOrgSettingsResult
 * subscribes by itself on the IO scheduler and posts into LiveData.
 */
package api;

import co.valmera.app.data.model.base.UserSettingsModel;
import co.valmera.app.data.model.chatV2.CategoryResponseModel;
import co.valmera.app.data.model.chatV2.SaveCategoriesResponseModel;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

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
import co.valmera.app.data.network.retrofit.RetrofitException;
import constants.AppConstants;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import co.valmera.app.data.model.chatV2.ConversationDetailsModel;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.TutorListModel;

/** The one implementation of ApiService; its values live in the valmera_pref SharedPreferences. */
@Singleton
public class AppDataManager implements ApiService {

    /**
     * Name of the preferences file opened in the constructor with MODE_PRIVATE; being public, code
     * outside this class can open the same file by this name.
     */
    public static final String PREF_NAME = "valmera_pref";
    /**
     * Each key string equals its constant's name, and values already on a device are found only
     * under that exact string, so renaming a value leaves earlier stored data unread; current user
     * id and type are in AUTH_KEYS, while the org id has no group and outlives every clearing
     * call.
     */
    static final String PREF_KEY_CURRENT_USER_ID = "PREF_KEY_CURRENT_USER_ID";
    static final String PREF_KEY_CURRENT_USER_TYPE = "PREF_KEY_CURRENT_USER_TYPE";
    static final String PREF_KEY_CURRENT_ORG_ID = "PREF_KEY_CURRENT_ORG_ID";
    /**
     * Read by isLoggerDisabled as a boolean with false as its default; it is in no clearing group.
     */
    static final String PREF_KEY_LOGGER_DISABLED = "PREF_KEY_LOGGER_DISABLED";
    /**
     * Read by getAsyncQueueingConfig with 0 as its default; in no clearing group, so it survives
     * clearAuth, clearSession and resetSession.
     */
    static final String PREF_KEY_ASYNC_QUEUEING_CONFIG = "PREF_KEY_ASYNC_QUEUEING_CONFIG";
    /**
     * Stored as a boolean by setSignedUp; it sits in AUTH_KEYS, so every logout-style clear drops
     * it.
     */
    static final String PREF_KEY_SIGNED_UP = "PREF_KEY_SIGNED_UP";

    /**
     * The token keys below, up to the guest token, are all in AUTH_KEYS, so clearAuth and
     * clearSession erase them together with the user's details.
     */
    static final String PREF_KEY_ACCESS_TOKEN = "PREF_KEY_ACCESS_TOKEN";
    static final String PREF_KEY_REFRESH_TOKEN = "PREF_KEY_REFRESH_TOKEN";
    static final String PREF_KEY_TOKEN_EXPIRY_TIME = "PREF_KEY_TOKEN_EXPIRY_TIME";
    static final String PREF_KEY_PUSH_TOKEN = "PREF_KEY_PUSH_TOKEN";
    static final String PREF_KEY_GUEST_TOKEN = "PREF_KEY_GUEST_TOKEN";
    /**
     * Logged-in mode and login mode flag are in neither AUTH_KEYS nor LEFTOVER_KEYS, so they keep
     * their values through every clearing call and must be reset explicitly with setLoggedInMode.
     */
    static final String PREF_KEY_USER_LOGGED_IN_MODE = "PREF_KEY_USER_LOGGED_IN_MODE";
    static final String PREF_KEY_LOGIN_MODE_FLAG = "PREF_KEY_LOGIN_MODE_FLAG";
    /**
     * Login id is in AUTH_KEYS and is read as a nullable int, so after clearAuth getLoginId
     * returns null rather than 0.
     */
    static final String PREF_KEY_LOGIN_ID = "PREF_KEY_LOGIN_ID";
    /**
     * Holds the whole cache map as one Gson JSON string; it is in LEFTOVER_KEYS, so clearSession
     * and resetSession drop it but clearAuth keeps it.
     */
    static final String PREF_KEY_CACHE = "PREF_KEY_CACHE";

    /**
     * The saved-login trio lives outside AUTH_KEYS and LEFTOVER_KEYS; only saveCredentials,
     * clearSavedLogins and removeSavedLogin change it, and getUserName, getUserEmail and
     * getUserMobile fall back to it when the current user's values are empty.
     */
    static final String PREF_KEY_SAVED_LOGIN_NAME = "PREF_KEY_SAVED_LOGIN_NAME";
    static final String PREF_KEY_SAVED_LOGIN_MOBILE = "PREF_KEY_SAVED_LOGIN_MOBILE";
    static final String PREF_KEY_SAVED_LOGIN_EMAIL = "PREF_KEY_SAVED_LOGIN_EMAIL";

    /**
     * Saved and previous user ids belong to no clearing group, so they outlive clearAuth and
     * clearSession; both read -1 when never written.
     */
    static final String PREF_KEY_SAVED_USER_ID = "PREF_KEY_SAVED_USER_ID";
    static final String PREF_KEY_PREVIOUS_USER_ID = "PREF_KEY_PREVIOUS_USER_ID";
    /**
     * User profile keys from here down to the feature flag mix two groups: most are in AUTH_KEYS,
     * while the notification count and enabled flag, the preference pair and the feature flag are
     * in LEFTOVER_KEYS.
     */
    static final String PREF_KEY_CURRENT_USER_NAME = "PREF_KEY_CURRENT_USER_NAME";
    static final String PREF_KEY_CURRENT_USER_NAME_FULL = "PREF_KEY_CURRENT_USER_NAME_FULL";
    static final String PREF_KEY_CURRENT_USER_IMAGE = "PREF_KEY_CURRENT_USER_IMAGE";
    static final String PREF_KEY_CURRENT_USER_IMAGE_URL = "PREF_KEY_CURRENT_USER_IMAGE_URL";
    static final String PREF_KEY_CURRENT_USER_EMAIL = "PREF_KEY_CURRENT_USER_EMAIL";
    static final String PREF_KEY_CURRENT_USER_MOBILE = "PREF_KEY_CURRENT_USER_MOBILE";
    static final String PREF_KEY_CURRENT_USER_DOB = "PREF_KEY_CURRENT_USER_DOB";
    static final String PREF_KEY_CURRENT_USER_BIO = "PREF_KEY_CURRENT_USER_BIO";
    static final String PREF_KEY_USER_CREATED_DATE = "PREF_KEY_USER_CREATED_DATE";
    static final String PREF_KEY_RENEWAL_PENDING = "PREF_KEY_RENEWAL_PENDING";
    static final String PREF_KEY_SUB_ADMIN = "PREF_KEY_SUB_ADMIN";
    static final String PREF_KEY_DIY_SUBADMIN = "PREF_KEY_DIY_SUBADMIN";
    static final String PREF_KEY_BATCH_FULL_PERMISSION = "PREF_KEY_BATCH_FULL_PERMISSION";
    static final String PREF_KEY_COURSE_FULL_PERMISSION = "PREF_KEY_COURSE_FULL_PERMISSION";
    /**
     * Max coupon JSON, screen close flag and failed payment course id are in no clearing group, so
     * they persist across clearSession.
     */
    static final String PREF_KEY_MAX_COUPON_JSON = "PREF_KEY_MAX_COUPON_JSON";
    static final String PREF_KEY_SCREEN_CLOSE_EVENT_FLAG = "PREF_KEY_SCREEN_CLOSE_EVENT_FLAG";
    static final String PREF_KEY_FAILED_PAYMENT_COURSE_ID = "PREF_KEY_FAILED_PAYMENT_COURSE_ID";
    static final String PREF_KEY_FREE_MATERIAL_ENABLED = "PREF_KEY_FREE_MATERIAL_ENABLED";
    static final String PREF_KEY_DIY_SUB_ADMIN_SETTING_ENABLED = "PREF_KEY_DIY_SUB_ADMIN_SETTING_ENABLED";
    static final String PREF_KEY_DIY_SUB_ADMIN_PREMIUM_STATUS = "PREF_KEY_DIY_SUB_ADMIN_PREMIUM_STATUS";
    static final String PREF_KEY_SMS_SETTING = "PREF_KEY_SMS_SETTING";
    static final String PREF_KEY_EMAILS_SETTING = "PREF_KEY_EMAILS_SETTING";
    static final String PREF_KEY_NOTIFICATIONS_SETTING = "PREF_KEY_NOTIFICATIONS_SETTING";
    /**
     * Notifications enabled is written as a boolean while the panel flag at the next keys is
     * written as an int; reading a key with a getter of another type makes SharedPreferences throw
     * ClassCastException.
     */
    static final String PREF_KEY_NOTIFICATIONS_ENABLED = "PREF_KEY_NOTIFICATIONS_ENABLED";
    static final String PREF_KEY_NOTIFICATION_COUNT = "PREF_KEY_NOTIFICATION_COUNT";
    /**
     * Voice notes and notification panel flags are in no clearing group, unlike the notification
     * count and enabled flag just above them.
     */
    static final String PREF_KEY_VOICE_NOTES_ENABLED = "PREF_KEY_VOICE_NOTES_ENABLED";
    static final String PREF_KEY_NOTIFICATION_PANEL_ENABLED = "PREF_KEY_NOTIFICATION_PANEL_ENABLED";
    static final String PREF_KEY_PREFERENCE_ENABLED = "PREF_KEY_PREFERENCE_ENABLED";
    static final String PREF_KEY_PREFERENCE_VALUE = "PREF_KEY_PREFERENCE_VALUE";
    static final String PREF_KEY_FEATURE_FLAG = "PREF_KEY_FEATURE_FLAG";
    /**
     * Stored as a boolean and read by isAdmin with false as default; part of AUTH_KEYS.
     */
    static final String PREF_KEY_ADMIN = "PREF_KEY_ADMIN";

    /**
     * Tutor, student, parent and guest ids, the selected student, children and parents are in
     * AUTH_KEYS; the selected batch is in LEFTOVER_KEYS; the parent org id is in no group and
     * survives every clear.
     */
    static final String PREF_KEY_TUTOR_ID = "PREF_KEY_TUTOR_ID";
    static final String PREF_KEY_STUDENT_ID = "PREF_KEY_STUDENT_ID";
    static final String PREF_KEY_PARENT_ID = "PREF_KEY_PARENT_ID";
    static final String PREF_KEY_GUEST_ID = "PREF_KEY_GUEST_ID";
    static final String PREF_KEY_PARENT_ORG_ID = "PREF_KEY_PARENT_ORG_ID";
    static final String PREF_KEY_SELECTED_BATCH_ID = "PREF_KEY_SELECTED_BATCH_ID";
    static final String PREF_KEY_SELECTED_STUDENT_ID = "PREF_KEY_SELECTED_STUDENT_ID";
    /**
     * Children and parents are kept as raw JSON strings; this class stores and returns them
     * without parsing.
     */
    static final String PREF_KEY_CHILDREN = "PREF_KEY_CHILDREN";
    static final String PREF_KEY_PARENTS = "PREF_KEY_PARENTS";

    /**
     * Every plan key in this block, premium expiry through subscription id, is in AUTH_KEYS, so a
     * logout-style clear resets the whole plan state at once.
     */
    static final String PREF_KEY_PREMIUM_EXPIRY = "PREF_KEY_PREMIUM_EXPIRY";
    static final String PREF_KEY_PREMIUM_STATUS = "PREF_KEY_PREMIUM_STATUS";
    static final String PREF_KEY_PREMIUM_TYPE = "PREF_KEY_PREMIUM_TYPE";
    static final String PREF_KEY_IS_CARETAKER = "PREF_KEY_IS_CARETAKER";
    static final String PREF_KEY_CHATS_PERMISSION = "PREF_KEY_CHATS_PERMISSION";
    static final String PREF_KEY_UPGRADE_TO_PRO = "PREF_KEY_UPGRADE_TO_PRO";
    static final String PREF_KEY_PLAN_TYPE = "PREF_KEY_PLAN_TYPE";
    static final String PREF_KEY_SUBSCRIPTION_ID = "PREF_KEY_SUBSCRIPTION_ID";

    /**
     * All six chat-list tutor keys are in LEFTOVER_KEYS, so resetSession erases the previous
     * user's selected tutor while keeping the newly stored session.
     */
    static final String PREF_KEY_STORED_TUTOR_INFO = "PREF_KEY_STORED_TUTOR_INFO";
    static final String PREF_KEY_STORED_TUTOR_DETAILS = "PREF_KEY_STORED_TUTOR_DETAILS";
    static final String PREF_KEY_SELECTED_TUTOR_NAME = "PREF_KEY_SELECTED_TUTOR_NAME";
    static final String PREF_KEY_SELECTED_TUTOR_IMAGE_URL = "PREF_KEY_SELECTED_TUTOR_IMAGE_URL";
    static final String PREF_KEY_SELECTED_TUTOR_ID = "PREF_KEY_SELECTED_TUTOR_ID";
    static final String PREF_KEY_SELECTED_TUTOR_ITEM_ID = "PREF_KEY_SELECTED_TUTOR_ITEM_ID";

    /**
     * Tax, caretaker tutor id and offline deletion start time are in LEFTOVER_KEYS.
     */
    static final String PREF_KEY_TAX = "PREF_KEY_TAX";
    static final String PREF_KEY_CARETAKER_TUTOR_ID = "PREF_KEY_CARETAKER_TUTOR_ID";
    static final String PREF_KEY_OFFLINE_DELETION_START_TIME = "PREF_KEY_OFFLINE_DELETION_START_TIME";

    /**
     * Only the org details JSON from this block is in AUTH_KEYS; every other org key through the
     * force-update flag is in no group, so org configuration survives clearAuth, clearSession and
     * resetSession.
     */
    static final String PREF_KEY_ORG_DETAILS_JSON = "PREF_KEY_ORG_DETAILS_JSON";
    static final String PREF_KEY_HELP_VIDEOS = "PREF_KEY_HELP_VIDEOS";
    static final String PREF_KEY_STORE_ENABLED = "PREF_KEY_STORE_ENABLED";
    static final String PREF_KEY_GROUP_STUDY_ENABLED = "PREF_KEY_GROUP_STUDY_ENABLED";
    static final String PREF_KEY_YOUTUBE_KEY = "PREF_KEY_YOUTUBE_KEY";
    static final String PREF_KEY_WATERMARK_ACTIVE = "PREF_KEY_WATERMARK_ACTIVE";
    static final String PREF_KEY_WEB_SOCKET_ENABLED = "PREF_KEY_WEB_SOCKET_ENABLED";
    static final String PREF_KEY_CURRENT_FACEBOOK_APP_ID = "PREF_KEY_CURRENT_FACEBOOK_APP_ID";
    static final String PREF_KEY_CURRENT_FACEBOOK_CLIENT_TOKEN = "PREF_KEY_CURRENT_FACEBOOK_CLIENT_TOKEN";
    static final String PREF_KEY_TOTAL_STUDENTS = "PREF_KEY_TOTAL_STUDENTS";
    static final String PREF_KEY_ORG_CREATED_DATE = "PREF_KEY_ORG_CREATED_DATE";
    static final String PREF_KEY_TOTAL_SIGNED_UP = "PREF_KEY_TOTAL_SIGNED_UP";
    static final String PREF_KEY_TOTAL_STUDY_MATERIAL = "PREF_KEY_TOTAL_STUDY_MATERIAL";
    static final String PREF_KEY_APP_USAGE_START_DATE = "PREF_KEY_APP_USAGE_START_DATE";
    static final String PREF_KEY_YOUTUBE_HTML = "PREF_KEY_YOUTUBE_HTML";
    static final String PREF_KEY_RESTRICT_SCREEN_CAST = "PREF_KEY_RESTRICT_SCREEN_CAST";
    static final String PREF_KEY_CURRENCY_SYMBOL = "PREF_KEY_CURRENCY_SYMBOL";
    static final String PREF_KEY_INTERNATIONAL_FORMAT = "PREF_KEY_INTERNATIONAL_FORMAT";
    static final String PREF_KEY_SHARE_CONFIG = "PREF_KEY_SHARE_CONFIG";
    static final String PREF_KEY_POSTFIX = "PREF_KEY_POSTFIX";
    static final String PREF_KEY_APP_ICON_URL = "PREF_KEY_APP_ICON_URL";
    static final String PREF_KEY_ORG_NAME = "PREF_KEY_ORG_NAME";
    static final String PREF_KEY_CONTACT_US = "PREF_KEY_CONTACT_US";
    static final String PREF_KEY_SEND_SMS_ENABLED = "PREF_KEY_SEND_SMS_ENABLED";
    static final String PREF_KEY_NEW_STORE_UI = "PREF_KEY_NEW_STORE_UI";
    static final String PREF_KEY_NEW_LOADER = "PREF_KEY_NEW_LOADER";
    static final String PREF_KEY_WEB_STORE_ENABLED = "PREF_KEY_WEB_STORE_ENABLED";
    static final String PREF_KEY_WEB_STORE_URL = "PREF_KEY_WEB_STORE_URL";
    static final String PREF_KEY_ORG_APP_COLOR = "PREF_KEY_ORG_APP_COLOR";
    static final String PREF_KEY_IMG_MARKETING = "PREF_KEY_IMG_MARKETING";
    static final String PREF_KEY_DIY = "PREF_KEY_DIY";
    static final String PREF_KEY_BUILD_TYPE_SIX = "PREF_KEY_BUILD_TYPE_SIX";
    static final String PREF_KEY_ACTIVE_SUBSCRIBER = "PREF_KEY_ACTIVE_SUBSCRIBER";
    static final String PREF_KEY_GENERIC_SHARE = "PREF_KEY_GENERIC_SHARE";
    static final String PREF_KEY_NEW_LIVE_SERVICE_ENABLED = "PREF_KEY_NEW_LIVE_SERVICE_ENABLED";
    static final String PREF_KEY_OFFLINE_DELETION_ON_LOGOUT = "PREF_KEY_OFFLINE_DELETION_ON_LOGOUT";
    /**
     * Stores a count of hours; getOfflineSyncInterval turns it into milliseconds.
     */
    static final String PREF_KEY_OFFLINE_CHECK_MAX_HOURS = "PREF_KEY_OFFLINE_CHECK_MAX_HOURS";
    /**
     * Written by setLastSyncTime and read with 0 as default; outside any clearing group.
     */
    static final String PREF_KEY_OFFLINE_LAST_SYNC_TIME = "PREF_KEY_OFFLINE_LAST_SYNC_TIME";
    static final String PREF_KEY_CAN_ASSIGN_LIVE_CLASS = "PREF_KEY_CAN_ASSIGN_LIVE_CLASS";
    static final String PREF_KEY_COURSE_MULTIPLE_VALIDITY_ENABLED = "PREF_KEY_COURSE_MULTIPLE_VALIDITY_ENABLED";
    static final String PREF_KEY_ALLOW_EXCEEDS_CAPABILITIES_EXO = "PREF_KEY_ALLOW_EXCEEDS_CAPABILITIES_EXO";
    static final String PREF_KEY_COUNTRY_CODE = "PREF_KEY_COUNTRY_CODE";
    static final String PREF_KEY_DEFAULT_LANGUAGE = "PREF_KEY_DEFAULT_LANGUAGE";
    static final String PREF_KEY_BATCHES_ENABLED = "PREF_KEY_BATCHES_ENABLED";
    static final String PREF_KEY_ENQUIRY_ENABLED = "PREF_KEY_ENQUIRY_ENABLED";
    static final String PREF_KEY_LATEST_APK_VERSION = "PREF_KEY_LATEST_APK_VERSION";
    static final String PREF_KEY_APK_URL = "PREF_KEY_APK_URL";
    static final String PREF_KEY_FORCE_UPDATE_APK_ENABLED = "PREF_KEY_FORCE_UPDATE_APK_ENABLED";

    /**
     * Org settings fetched before login are stored here as Gson JSON; like the date stamp and time
     * format, this key is in no clearing group.
     */
    static final String PREF_KEY_ORG_SETTINGS = "PREF_KEY_ORG_SETTINGS";
    static final String PREF_KEY_DATE_TIME_STAMP = "PREF_KEY_DATE_TIME_STAMP";
    static final String PREF_KEY_TIME_FORMAT = "PREF_KEY_TIME_FORMAT";
    /**
     * Designation is in AUTH_KEYS even though it is declared after the group's other user keys.
     */
    static final String PREF_KEY_CURRENT_USER_DESIGNATION = "PREF_KEY_CURRENT_USER_DESIGNATION";

    /** The signed-in session: tokens, the user, role ids and the org details JSON. */
    private static final String[] AUTH_KEYS = {
            PREF_KEY_ACCESS_TOKEN, PREF_KEY_REFRESH_TOKEN, PREF_KEY_TOKEN_EXPIRY_TIME, PREF_KEY_PUSH_TOKEN,
            PREF_KEY_GUEST_TOKEN, PREF_KEY_LOGIN_ID,
            PREF_KEY_CURRENT_USER_ID, PREF_KEY_CURRENT_USER_TYPE, PREF_KEY_CURRENT_USER_NAME,
            PREF_KEY_CURRENT_USER_NAME_FULL, PREF_KEY_CURRENT_USER_IMAGE, PREF_KEY_CURRENT_USER_IMAGE_URL,
            PREF_KEY_CURRENT_USER_EMAIL, PREF_KEY_CURRENT_USER_MOBILE, PREF_KEY_CURRENT_USER_DOB,
            PREF_KEY_CURRENT_USER_BIO, PREF_KEY_CURRENT_USER_DESIGNATION, PREF_KEY_USER_CREATED_DATE, PREF_KEY_SIGNED_UP,
            PREF_KEY_RENEWAL_PENDING, PREF_KEY_SUB_ADMIN, PREF_KEY_DIY_SUBADMIN, PREF_KEY_BATCH_FULL_PERMISSION,
            PREF_KEY_COURSE_FULL_PERMISSION, PREF_KEY_FREE_MATERIAL_ENABLED,
            PREF_KEY_DIY_SUB_ADMIN_SETTING_ENABLED, PREF_KEY_DIY_SUB_ADMIN_PREMIUM_STATUS,
            PREF_KEY_SMS_SETTING, PREF_KEY_EMAILS_SETTING, PREF_KEY_NOTIFICATIONS_SETTING,
            PREF_KEY_ADMIN,
            PREF_KEY_TUTOR_ID, PREF_KEY_STUDENT_ID, PREF_KEY_PARENT_ID, PREF_KEY_GUEST_ID,
            PREF_KEY_SELECTED_STUDENT_ID, PREF_KEY_CHILDREN, PREF_KEY_PARENTS,
            PREF_KEY_PREMIUM_EXPIRY, PREF_KEY_PREMIUM_STATUS, PREF_KEY_PREMIUM_TYPE, PREF_KEY_IS_CARETAKER,
            PREF_KEY_CHATS_PERMISSION, PREF_KEY_UPGRADE_TO_PRO, PREF_KEY_PLAN_TYPE, PREF_KEY_SUBSCRIPTION_ID,
            PREF_KEY_ORG_DETAILS_JSON
    };

    /** What a user leaves behind besides the session: cache, fee settings, selections, counts. */
    private static final String[] LEFTOVER_KEYS = {
            PREF_KEY_CACHE, PREF_KEY_TAX, PREF_KEY_CARETAKER_TUTOR_ID, PREF_KEY_SELECTED_BATCH_ID,
            PREF_KEY_STORED_TUTOR_INFO, PREF_KEY_STORED_TUTOR_DETAILS, PREF_KEY_SELECTED_TUTOR_NAME,
            PREF_KEY_SELECTED_TUTOR_IMAGE_URL, PREF_KEY_SELECTED_TUTOR_ID, PREF_KEY_SELECTED_TUTOR_ITEM_ID,
            PREF_KEY_NOTIFICATION_COUNT, PREF_KEY_NOTIFICATIONS_ENABLED, PREF_KEY_PREFERENCE_ENABLED,
            PREF_KEY_PREFERENCE_VALUE, PREF_KEY_FEATURE_FLAG, PREF_KEY_OFFLINE_DELETION_START_TIME
    };

    /**
     * The three saved-login keys, removed as one batch by clearSavedLogins and removeSavedLogin.
     */
    private static final String[] SAVED_LOGIN_KEYS = {
            PREF_KEY_SAVED_LOGIN_NAME, PREF_KEY_SAVED_LOGIN_MOBILE, PREF_KEY_SAVED_LOGIN_EMAIL
    };

    /**
     * The anonymous TypeToken subclass keeps the generic type HashMap<String, Object> at runtime
     * so Gson can rebuild the map; with Object values Gson's default mapping returns JSON numbers
     * as Double and nested objects as maps, not as the types originally stored.
     */
    private static final Type CACHE_TYPE = new TypeToken<HashMap<String, Object>>() {}.getType();
    /**
     * Lets Gson rebuild an ArrayList of HelpVideoData rather than a list of generic maps.
     */
    private static final Type HELP_VIDEOS_TYPE = new TypeToken<ArrayList<HelpVideoData>>() {}.getType();

    /**
     * The one preferences handle all helpers use; apply() writes update its in-memory copy at once
     * and reach disk asynchronously.
     */
    private final SharedPreferences prefs;
    /**
     * Injected endpoint interface that every network method forwards to.
     */
    private final ApiEndpoints api;
    /**
     * Shared by fromJson and putJson; a Gson instance is thread-safe, so one instance serves all
     * callers.
     */
    private final Gson gson = new Gson();

    @Inject
    public AppDataManager(Context context, ApiEndpoints api) {
        // MODE_PRIVATE limits the file to this app; getSharedPreferences returns the same cached
        // instance for the same name within a process.
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.api = api;
        // A final field may be declared below the constructor; Java only requires it to be
        // assigned once here before construction ends.
        offlineStore = new storage.OfflineStore(context);
    }

    /** The downloaded items (the app's own database). */
    private final storage.OfflineStore offlineStore;

    /**
     * Returns null for a missing key; callers such as firstNonEmpty and fromJson rely on that null
     * to choose a fallback.
     */
    private String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Passing a null value to putString makes SharedPreferences remove the key, so putJson(key,
     * null) ends up deleting the entry.
     */
    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Throws ClassCastException if the key was stored with a different type, for example a boolean
     * written by setNotificationsEnabled.
     */
    private int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Long values such as sync and deletion times use this pair; the default is returned only when
     * the key is absent.
     */
    private long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Uses contains so an absent key gives null while a stored 0 gives 0; plain getInt could not
     * tell those cases apart.
     */
    private Integer getNullableInt(String key) {
        return prefs.contains(key) ? prefs.getInt(key, 0) : null;
    }

    /**
     * A null value removes the key so a later getNullableInt returns null; for example
     * setGuestId(null) clears the guest id.
     */
    private void putNullableInt(String key, Integer value) {
        if (value == null) prefs.edit().remove(key).apply();
        else putInt(key, value);
    }

    /**
     * Same absent-versus-zero rule as getNullableInt, for long values such as the premium expiry.
     */
    private Long getNullableLong(String key) {
        return prefs.contains(key) ? prefs.getLong(key, 0L) : null;
    }

    private void putNullableLong(String key, Long value) {
        if (value == null) prefs.edit().remove(key).apply();
        else putLong(key, value);
    }

    /**
     * Returns null for a missing key, an empty string or JSON that Gson rejects
     * (JsonSyntaxException is a JsonParseException), so callers like getCache and getHelpVideos
     * supply their own empty defaults; the JSON text "null" also yields null.
     */
    private <T> T fromJson(String key, Type type) {
        String json = getString(key);
        if (json == null || json.isEmpty()) return null;
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Serializes with the shared Gson; a null value becomes a null string, which putString turns
     * into a removal of the key.
     */
    private void putJson(String key, Object value) {
        putString(key, value != null ? gson.toJson(value) : null);
    }

    /**
     * Collects every removal in one editor and applies once, so a whole key group disappears in a
     * single write; keys that are not stored are simply ignored.
     */
    private void remove(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }

    /**
     * Treats both null and the empty string as missing; for example ("", "Ann") gives "Ann",
     * ("Bo", "Ann") gives "Bo", and (null, null) gives null.
     */
    private static String firstNonEmpty(String value, String fallback) {
        return value != null && !value.isEmpty() ? value : fallback;
    }

    // ---- tokens and login state

    @Override
    public String getAccessToken() {
        // Reads the stored access token or null; most network methods take the token as a
        // parameter instead of reading it here.
        return getString(PREF_KEY_ACCESS_TOKEN);
    }

    @Override
    public void setAccessToken(String token) {
        // Writing null removes the key, as with every putString-based setter.
        putString(PREF_KEY_ACCESS_TOKEN, token);
    }

    @Override
    public String getRefreshToken() {
        return getString(PREF_KEY_REFRESH_TOKEN);
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        putString(PREF_KEY_REFRESH_TOKEN, refreshToken);
    }

    @Override
    public String getTokenExpiryTime() {
        // Expiry time is stored and returned as a string; no parsing happens in this class.
        return getString(PREF_KEY_TOKEN_EXPIRY_TIME);
    }

    @Override
    public void setTokenExpiryTime(String tokenExpiryTime) {
        putString(PREF_KEY_TOKEN_EXPIRY_TIME, tokenExpiryTime);
    }

    @Override
    public void setPushToken(String pushToken) {
        putString(PREF_KEY_PUSH_TOKEN, pushToken);
    }

    @Override
    public String getGuestToken() {
        return getString(PREF_KEY_GUEST_TOKEN);
    }

    @Override
    public int getLoggedInMode() {
        // When nothing was written, the user reads as logged out via MODE_LOGGED_OUT's type value;
        // the key is outside all clearing groups, so setLoggedInMode is the only way to change it.
        return getInt(PREF_KEY_USER_LOGGED_IN_MODE, AppConstants.LoggedInMode.MODE_LOGGED_OUT.getType());
    }

    @Override
    public void setLoggedInMode(AppConstants.LoggedInMode mode) {
        // Stores the enum's int type, not its name, so the getter returns that int.
        putInt(PREF_KEY_USER_LOGGED_IN_MODE, mode.getType());
    }

    @Override
    public int getLoginModeFlag() {
        // Defaults to 0 when never written; the key survives every clearing call.
        return getInt(PREF_KEY_LOGIN_MODE_FLAG, 0);
    }

    @Override
    public Integer getLoginId() {
        // Null when no login id is stored, which is also the state after clearAuth or
        // clearSession.
        return getNullableInt(PREF_KEY_LOGIN_ID);
    }

    // ---- clearing

    // Clears AUTH_KEYS: tokens, the user and their role ids, the org details JSON.
    @Override
    public void clearAuth() {
        // Leaves LEFTOVER_KEYS, the saved login, the logged-in mode and all org settings in place.
        remove(AUTH_KEYS);
    }

    // Clears AUTH_KEYS and LEFTOVER_KEYS; keeps the saved login, the user ids kept across logins
    // (saved, previous), the login mode and the org's settings.
    @Override
    public void clearSession() {
        // Each remove call applies its own batch; apply updates the in-memory values at once, so
        // readers see both groups gone once this method returns.
        remove(AUTH_KEYS);
        remove(LEFTOVER_KEYS);
    }

    // Clears LEFTOVER_KEYS only, since the new user's session is already stored when it runs.
    @Override
    public void resetSession() {
        remove(LEFTOVER_KEYS);
    }

    @Override
    public void saveCredentials(String name, String mobile, String email) {
        // One editor and one apply store all three values together; a null argument removes that
        // single key.
        prefs.edit()
                .putString(PREF_KEY_SAVED_LOGIN_NAME, name)
                .putString(PREF_KEY_SAVED_LOGIN_MOBILE, mobile)
                .putString(PREF_KEY_SAVED_LOGIN_EMAIL, email)
                .apply();
    }

    @Override
    public void clearSavedLogins() {
        // After this, getUserName, getUserEmail and getUserMobile lose their saved-login fallback
        // and return only the current user's values.
        remove(SAVED_LOGIN_KEYS);
    }

    // Only the last login is kept, so any id clears it.
    @Override
    public void removeSavedLogin(int userId) {
        remove(SAVED_LOGIN_KEYS);
    }

    @Override
    public HashMap<String, Object> getCache() {
        // Deserializes a fresh map on every call, so changes to the returned map are not persisted
        // until passed to setCache; a missing or unreadable entry yields a new empty map.
        HashMap<String, Object> cache = fromJson(PREF_KEY_CACHE, CACHE_TYPE);
        return cache != null ? cache : new HashMap<>();
    }

    @Override
    public void setCache(HashMap<String, Object> cache) {
        // Replaces the whole stored map; a null argument removes the cache key.
        putJson(PREF_KEY_CACHE, cache);
    }

    // ---- user

    @Override
    public int getUserId() {
        // -1 when no user is stored; getUserKey treats any value not above 0 as no user.
        return getInt(PREF_KEY_CURRENT_USER_ID, -1);
    }

    @Override
    public void setUserId(int userId) {
        // The current user id is in AUTH_KEYS, so it is dropped by clearAuth and clearSession.
        putInt(PREF_KEY_CURRENT_USER_ID, userId);
    }

    @Override
    public int getUserType() {
        return getInt(PREF_KEY_CURRENT_USER_TYPE, -1);
    }

    @Override
    public void setUserType(int userType) {
        putInt(PREF_KEY_CURRENT_USER_TYPE, userType);
    }

    @Override
    public int getSavedUserId() {
        // The saved user id reads -1 when unset and, being outside all groups, is kept through
        // logouts.
        return getInt(PREF_KEY_SAVED_USER_ID, -1);
    }

    @Override
    public void setSavedUserId(int userId) {
        putInt(PREF_KEY_SAVED_USER_ID, userId);
    }

    @Override
    public int getPreviousUserId() {
        // Previous user id follows the same -1 default and survives every clearing call.
        return getInt(PREF_KEY_PREVIOUS_USER_ID, -1);
    }

    @Override
    public void setPreviousUserId(int userId) {
        putInt(PREF_KEY_PREVIOUS_USER_ID, userId);
    }

    @Override
    public String getUserName() {
        // Prefers the current user's name and falls back to the saved login name; for example an
        // empty current name with saved name "Ann" returns "Ann".
        return firstNonEmpty(getUserNameValue(), getString(PREF_KEY_SAVED_LOGIN_NAME));
    }

    @Override
    public void setUserName(String name) {
        putString(PREF_KEY_CURRENT_USER_NAME, name);
    }

    @Override
    public String getUserNameValue() {
        // Raw current name with no fallback, used by getUserName to decide whether the saved login
        // name is needed.
        return getString(PREF_KEY_CURRENT_USER_NAME);
    }

    @Override
    public String getUserNameFull() {
        return getString(PREF_KEY_CURRENT_USER_NAME_FULL);
    }

    @Override
    public String getSelectedTabKey() {
        // Uses a literal key that is in no clearing group, so the selected tab survives logout.
        return getString("PREF_KEY_SELECTED_TAB_KEY");
    }

    @Override
    public void setSelectedTabKey(String tabKey) {
        putString("PREF_KEY_SELECTED_TAB_KEY", tabKey);
    }

    @Override
    public void setUserNameFull(String name) {
        putString(PREF_KEY_CURRENT_USER_NAME_FULL, name);
    }

    @Override
    public String getUserImage() {
        // Prefers the stored image value and falls back to the image URL when the value is null or
        // empty.
        return firstNonEmpty(getUserImageValue(), getUserImageUrl());
    }

    @Override
    public void setUserImage(String image) {
        putString(PREF_KEY_CURRENT_USER_IMAGE, image);
    }

    @Override
    public String getUserImageValue() {
        return getString(PREF_KEY_CURRENT_USER_IMAGE);
    }

    @Override
    public String getUserImageUrl() {
        return getString(PREF_KEY_CURRENT_USER_IMAGE_URL);
    }

    @Override
    public void setUserImageUrl(String imageUrl) {
        putString(PREF_KEY_CURRENT_USER_IMAGE_URL, imageUrl);
    }

    @Override
    public String getUserEmail() {
        // Current email, else the saved login email; both empty gives the saved value as is, which
        // may be null.
        return firstNonEmpty(getUserEmailValue(), getString(PREF_KEY_SAVED_LOGIN_EMAIL));
    }

    @Override
    public void setUserEmail(String email) {
        putString(PREF_KEY_CURRENT_USER_EMAIL, email);
    }

    @Override
    public String getUserEmailValue() {
        return getString(PREF_KEY_CURRENT_USER_EMAIL);
    }

    @Override
    public String getUserMobile() {
        // Current mobile, else the saved login mobile.
        return firstNonEmpty(getUserMobileValue(), getString(PREF_KEY_SAVED_LOGIN_MOBILE));
    }

    @Override
    public void setUserMobile(String mobile) {
        putString(PREF_KEY_CURRENT_USER_MOBILE, mobile);
    }

    @Override
    public String getUserMobileValue() {
        return getString(PREF_KEY_CURRENT_USER_MOBILE);
    }

    @Override
    public String getUserDob() {
        return getString(PREF_KEY_CURRENT_USER_DOB);
    }

    @Override
    public void setUserDob(String dob) {
        putString(PREF_KEY_CURRENT_USER_DOB, dob);
    }

    @Override
    public String getUserBio() {
        return getString(PREF_KEY_CURRENT_USER_BIO);
    }

    @Override
    public void setUserBio(String bio) {
        putString(PREF_KEY_CURRENT_USER_BIO, bio);
    }

    /**
     * Created date and the int flags through the DIY premium status are all in AUTH_KEYS; this
     * class stores them without reading them back except for the sub-admin and batch permission.
     */
    @Override
    public void setUserCreatedDate(String createdDate) {
        putString(PREF_KEY_USER_CREATED_DATE, createdDate);
    }

    /**
     * Like most int flags here, stored as the caller passes it, with no range check.
     */
    @Override
    public void setRenewalPending(int renewalPending) {
        putInt(PREF_KEY_RENEWAL_PENDING, renewalPending);
    }

    @Override
    public void setSubAdmin(int subAdmin) {
        putInt(PREF_KEY_SUB_ADMIN, subAdmin);
    }

    @Override
    public void setDiySubadmin(int diySubadmin) {
        putInt(PREF_KEY_DIY_SUBADMIN, diySubadmin);
    }

    @Override
    public void setBatchFullPermission(int permission) {
        putInt(PREF_KEY_BATCH_FULL_PERMISSION, permission);
    }

    @Override
    public void setCourseFullPermission(int permission) {
        putInt(PREF_KEY_COURSE_FULL_PERMISSION, permission);
    }

    @Override
    public void setFreeMaterialEnabled(int enabled) {
        putInt(PREF_KEY_FREE_MATERIAL_ENABLED, enabled);
    }

    @Override
    public void setDiySubAdminSettingEnabled(int enabled) {
        putInt(PREF_KEY_DIY_SUB_ADMIN_SETTING_ENABLED, enabled);
    }

    @Override
    public void setDiySubAdminPremiumStatus(int status) {
        putInt(PREF_KEY_DIY_SUB_ADMIN_PREMIUM_STATUS, status);
    }

    @Override
    public int getSmsSetting() {
        // SMS, email and notification settings default to 0 when unset and are cleared with the
        // session.
        return getInt(PREF_KEY_SMS_SETTING, 0);
    }

    @Override
    public void setSmsSetting(int sms) {
        putInt(PREF_KEY_SMS_SETTING, sms);
    }

    @Override
    public int getEmailsSetting() {
        return getInt(PREF_KEY_EMAILS_SETTING, 0);
    }

    @Override
    public void setEmailsSetting(int emails) {
        putInt(PREF_KEY_EMAILS_SETTING, emails);
    }

    @Override
    public int getNotificationsSetting() {
        return getInt(PREF_KEY_NOTIFICATIONS_SETTING, 0);
    }

    @Override
    public void setNotificationsSetting(int notifications) {
        putInt(PREF_KEY_NOTIFICATIONS_SETTING, notifications);
    }

    @Override
    public void setNotificationsEnabled(boolean enabled) {
        // Stored as a boolean, unlike the int-based notification panel flag further down; the key
        // is in LEFTOVER_KEYS.
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    @Override
    public void setNotificationCount(int count) {
        // Count stored as an int in LEFTOVER_KEYS, so resetSession drops it.
        putInt(PREF_KEY_NOTIFICATION_COUNT, count);
    }

    @Override
    public int isVoiceNotesEnabled() {
        // Returns the stored int, 0 when unset, despite the boolean-style name; callers compare it
        // to a flag value.
        return getInt(PREF_KEY_VOICE_NOTES_ENABLED, 0);
    }

    @Override
    public void setVoiceNotesEnabled(int enabled) {
        putInt(PREF_KEY_VOICE_NOTES_ENABLED, enabled);
    }

    @Override
    public int isNotificationEnabled() {
        // Reads the panel key, not the boolean notifications-enabled key, with 0 as default.
        return getInt(PREF_KEY_NOTIFICATION_PANEL_ENABLED, 0);
    }

    @Override
    public void setNotificationEnabled(int enabled) {
        putInt(PREF_KEY_NOTIFICATION_PANEL_ENABLED, enabled);
    }

    @Override
    public boolean isPreferenceEnabled() {
        // Stored as a boolean in LEFTOVER_KEYS; false when unset.
        return prefs.getBoolean(PREF_KEY_PREFERENCE_ENABLED, false);
    }

    @Override
    public int getPreferenceValue() {
        return getInt(PREF_KEY_PREFERENCE_VALUE, 0);
    }

    @Override
    public int getFeatureFlag() {
        // 0 when unset; part of LEFTOVER_KEYS.
        return getInt(PREF_KEY_FEATURE_FLAG, 0);
    }

    /** The org's owner: a tutor who is neither a sub-admin nor a caretaker of another tutor. */
    @Override
    public boolean isOwner() {
        // When the keys are unset, getSubAdmin reads 0 and isCaretaker reads -1, so a tutor with
        // neither key counts as owner unless YES's value equals one of those defaults; any
        // non-tutor user type returns false before the other checks run.
        return getUserType() == AppConstants.PersonType.TUTOR.getValue()
                && getSubAdmin() != AppConstants.YesNo.YES.getValue()
                && isCaretaker() != AppConstants.YesNo.YES.getValue();
    }

    @Override
    public boolean isAdmin() {
        // False when unset; the key is in AUTH_KEYS.
        return prefs.getBoolean(PREF_KEY_ADMIN, false);
    }

    @Override
    public boolean isLoggerDisabled() {
        return prefs.getBoolean(PREF_KEY_LOGGER_DISABLED, false);
    }

    @Override
    public void setSignedUp(boolean signedUp) {
        // Boolean flag in AUTH_KEYS; no getter for it exists in this class.
        prefs.edit().putBoolean(PREF_KEY_SIGNED_UP, signedUp).apply();
    }

    // ---- role ids

    @Override
    public int getTutorId() {
        // Role ids read -1 when unset and are cleared with AUTH_KEYS.
        return getInt(PREF_KEY_TUTOR_ID, -1);
    }

    @Override
    public void setTutorId(int tutorId) {
        putInt(PREF_KEY_TUTOR_ID, tutorId);
    }

    @Override
    public int getStudentId() {
        return getInt(PREF_KEY_STUDENT_ID, -1);
    }

    @Override
    public void setStudentId(int studentId) {
        putInt(PREF_KEY_STUDENT_ID, studentId);
    }

    @Override
    public int getParentId() {
        return getInt(PREF_KEY_PARENT_ID, -1);
    }

    @Override
    public void setParentId(int parentId) {
        putInt(PREF_KEY_PARENT_ID, parentId);
    }

    @Override
    public Integer getGuestId() {
        // Returns null rather than -1 when absent, unlike the other role ids.
        return getNullableInt(PREF_KEY_GUEST_ID);
    }

    @Override
    public void setGuestId(Integer guestId) {
        // Null removes the key, so a later getGuestId returns null.
        putNullableInt(PREF_KEY_GUEST_ID, guestId);
    }

    @Override
    public int getOrgId() {
        // The current org id is in no clearing group, so it survives logout; -1 when unset.
        return getInt(PREF_KEY_CURRENT_ORG_ID, -1);
    }

    @Override
    public int getParentOrgId() {
        // Parent org id is also outside every group; -1 when unset.
        return getInt(PREF_KEY_PARENT_ORG_ID, -1);
    }

    @Override
    public int getSelectedBatchId() {
        // Selected batch reads -1 when unset and is dropped by resetSession and clearSession.
        return getInt(PREF_KEY_SELECTED_BATCH_ID, -1);
    }

    @Override
    public int getSelectedStudentId() {
        return getInt(PREF_KEY_SELECTED_STUDENT_ID, -1);
    }

    @Override
    public void setSelectedStudentId(int studentId) {
        putInt(PREF_KEY_SELECTED_STUDENT_ID, studentId);
    }

    @Override
    public String getChildren() {
        // Raw JSON text as written by setChildren; null when unset or cleared.
        return getString(PREF_KEY_CHILDREN);
    }

    @Override
    public void setChildren(String childrenJson) {
        putString(PREF_KEY_CHILDREN, childrenJson);
    }

    @Override
    public String getParents() {
        return getString(PREF_KEY_PARENTS);
    }

    @Override
    public void setParents(String parentsJson) {
        putString(PREF_KEY_PARENTS, parentsJson);
    }

    // ---- tutor plan

    @Override
    public Long getPremiumExpiry() {
        // Null when no expiry is stored, distinct from a stored 0.
        return getNullableLong(PREF_KEY_PREMIUM_EXPIRY);
    }

    @Override
    public void setPremiumExpiry(Long premiumExpiry) {
        // A null expiry removes the key.
        putNullableLong(PREF_KEY_PREMIUM_EXPIRY, premiumExpiry);
    }

    @Override
    public int getPremiumStatus() {
        // -1 when unset, so callers can tell an unknown status from any stored status.
        return getInt(PREF_KEY_PREMIUM_STATUS, -1);
    }

    @Override
    public void setPremiumStatus(int premiumStatus) {
        putInt(PREF_KEY_PREMIUM_STATUS, premiumStatus);
    }

    @Override
    public String getPremiumType() {
        return getString(PREF_KEY_PREMIUM_TYPE);
    }

    @Override
    public void setPremiumType(String premiumType) {
        putString(PREF_KEY_PREMIUM_TYPE, premiumType);
    }

    @Override
    public Integer isCaretaker() {
        // Reads with a -1 default through getInt, so after setCaretaker(null) removes the key this
        // returns -1, not null; isOwner compares the result to YES.
        return getInt(PREF_KEY_IS_CARETAKER, -1);
    }

    @Override
    public void setCaretaker(Integer caretaker) {
        // Null removes the key; any other value is stored as an int.
        putNullableInt(PREF_KEY_IS_CARETAKER, caretaker);
    }

    @Override
    public int getChatsPermission() {
        // 0 when unset.
        return getInt(PREF_KEY_CHATS_PERMISSION, 0);
    }

    @Override
    public void setChatsPermission(int chats) {
        putInt(PREF_KEY_CHATS_PERMISSION, chats);
    }

    @Override
    public String getUpgradeToPro() {
        // Raw JSON string, in AUTH_KEYS.
        return getString(PREF_KEY_UPGRADE_TO_PRO);
    }

    @Override
    public void setUpgradeToPro(String upgradeToProJson) {
        putString(PREF_KEY_UPGRADE_TO_PRO, upgradeToProJson);
    }

    @Override
    public String getPlanType() {
        return getString(PREF_KEY_PLAN_TYPE);
    }

    @Override
    public Integer getSubscriptionId() {
        // Null when no subscription id is stored.
        return getNullableInt(PREF_KEY_SUBSCRIPTION_ID);
    }

    // ---- tutor picked in the chat list

    @Override
    public String getStoredTutorInfo() {
        // Stored tutor info and details are raw strings in LEFTOVER_KEYS.
        return getString(PREF_KEY_STORED_TUTOR_INFO);
    }

    @Override
    public String getStoredTutorDetails() {
        return getString(PREF_KEY_STORED_TUTOR_DETAILS);
    }

    @Override
    public String getSelectedTutorName() {
        return getString(PREF_KEY_SELECTED_TUTOR_NAME);
    }

    @Override
    public void setSelectedTutorName(String name) {
        putString(PREF_KEY_SELECTED_TUTOR_NAME, name);
    }

    @Override
    public String getSelectedTutorImageUrl() {
        return getString(PREF_KEY_SELECTED_TUTOR_IMAGE_URL);
    }

    @Override
    public void setSelectedTutorImageUrl(String imageUrl) {
        putString(PREF_KEY_SELECTED_TUTOR_IMAGE_URL, imageUrl);
    }

    @Override
    public void setSelectedTutorId(int tutorId) {
        // Selected tutor and item ids are read back with a 0 default, unlike most ids here that
        // default to -1.
        putInt(PREF_KEY_SELECTED_TUTOR_ID, tutorId);
    }

    @Override
    public void setSelectedTutorItemId(int itemId) {
        putInt(PREF_KEY_SELECTED_TUTOR_ITEM_ID, itemId);
    }

    // ---- fees

    @Override
    public float getTax() {
        // -1f means no tax was stored; tax is kept as a float and dropped by resetSession.
        return prefs.getFloat(PREF_KEY_TAX, -1f);
    }

    @Override
    public void setTax(float tax) {
        prefs.edit().putFloat(PREF_KEY_TAX, tax).apply();
    }

    @Override
    public int getCaretakerTutorId() {
        // -1 when unset; in LEFTOVER_KEYS.
        return getInt(PREF_KEY_CARETAKER_TUTOR_ID, -1);
    }

    @Override
    public void setCaretakerTutorId(int tutorId) {
        putInt(PREF_KEY_CARETAKER_TUTOR_ID, tutorId);
    }

    // ---- offline media

    @Override
    public long getOfflineDeletionTime() {
        // Reads the value written by setOfflineDeletionOnLogout, not the deletion start time; 0
        // when unset.
        return getLong(PREF_KEY_OFFLINE_DELETION_ON_LOGOUT, 0L);
    }

    @Override
    public long getOfflineItemCount() {
        // Counts come straight from the offline store, not from preferences.
        return offlineStore.count();
    }

    @Override
    public List<models.CourseItem> getOfflineCourseItems(String courseName) {
        // Filtering by course name is done by the offline store.
        return offlineStore.list(courseName);
    }

    @Override
    public void saveOfflineItem(models.CourseItem item) {
        // Storage of downloaded items is delegated entirely to the offline store.
        offlineStore.save(item);
    }

    @Override
    public void removeOfflineItem(String id) {
        offlineStore.remove(id);
    }

    /** The org's offline check interval (its hours) in milliseconds; 0 when it sets none. */
    @Override
    public long getOfflineSyncInterval() {
        // Converts hours to milliseconds; for example 6 hours gives 6 × 3,600,000 = 21,600,000 ms,
        // and an unset key gives 0.
        return java.util.concurrent.TimeUnit.HOURS.toMillis(getInt(PREF_KEY_OFFLINE_CHECK_MAX_HOURS, 0));
    }

    @Override
    public long getLastSyncTime() {
        // 0 when no sync was recorded; outside every clearing group.
        return getLong(PREF_KEY_OFFLINE_LAST_SYNC_TIME, 0L);
    }

    @Override
    public void setLastSyncTime(long time) {
        putLong(PREF_KEY_OFFLINE_LAST_SYNC_TIME, time);
    }

    @Override
    public void setOfflineDeletionStartTime(long startTime) {
        // Start time is in LEFTOVER_KEYS, so it resets with the session while the deletion setting
        // itself stays.
        putLong(PREF_KEY_OFFLINE_DELETION_START_TIME, startTime);
    }

    @Override
    public long getOfflineDeletionStartTimeValue() {
        // 0 when unset.
        return getLong(PREF_KEY_OFFLINE_DELETION_START_TIME, 0L);
    }

    /** The downloaded items, read from the offline store when subscribed. */
    @Override
    public Observable<List<Object>> getCourseList() {
        // fromCallable defers the store read until subscription and runs it on the subscribing
        // thread unless the caller adds subscribeOn; the copy into a new ArrayList<Object> widens
        // the element type to fit the return type.
        return Observable.fromCallable(() -> new ArrayList<Object>(offlineStore.list(null)));
    }

    @Override
    public Observable<List<Object>> getOfflineItems() {
        // Same query as getCourseList, with null passed as the course name; each subscription
        // reads the store again.
        return Observable.fromCallable(() -> new ArrayList<Object>(offlineStore.list(null)));
    }

    @Override
    public int getAsyncQueueingConfig() {
        // 0 when unset.
        return getInt(PREF_KEY_ASYNC_QUEUEING_CONFIG, 0);
    }

    // ---- org settings (from the org details)

    @Override
    public String getOrgDetailsJson() {
        // Raw org details JSON, part of AUTH_KEYS.
        return getString(PREF_KEY_ORG_DETAILS_JSON);
    }

    @Override
    public void setOrgDetailsJson(String orgDetailsJson) {
        putString(PREF_KEY_ORG_DETAILS_JSON, orgDetailsJson);
    }

    @Override
    public ArrayList<HelpVideoData> getHelpVideos() {
        // Never null: a missing or unreadable entry gives a new empty list.
        ArrayList<HelpVideoData> helpVideos = fromJson(PREF_KEY_HELP_VIDEOS, HELP_VIDEOS_TYPE);
        return helpVideos != null ? helpVideos : new ArrayList<>();
    }

    @Override
    public void setHelpVideos(ArrayList<HelpVideoData> helpVideos) {
        // Null removes the stored list.
        putJson(PREF_KEY_HELP_VIDEOS, helpVideos);
    }

    @Override
    public void setStoreEnabled(int enabled) {
        // These org setters each store one value as given; none of their keys is in a clearing
        // group, so they keep their values until overwritten.
        putInt(PREF_KEY_STORE_ENABLED, enabled);
    }

    @Override
    public void setGroupStudyEnabled(int enabled) {
        putInt(PREF_KEY_GROUP_STUDY_ENABLED, enabled);
    }

    @Override
    public void setYoutubeKey(String youtubeKey) {
        putString(PREF_KEY_YOUTUBE_KEY, youtubeKey);
    }

    @Override
    public void setWatermarkActive(int active) {
        putInt(PREF_KEY_WATERMARK_ACTIVE, active);
    }

    @Override
    public void setWebSocketEnabled(int enabled) {
        putInt(PREF_KEY_WEB_SOCKET_ENABLED, enabled);
    }

    @Override
    public void setFacebookAppId(String appId) {
        putString(PREF_KEY_CURRENT_FACEBOOK_APP_ID, appId);
    }

    @Override
    public void setFacebookClientToken(String clientToken) {
        putString(PREF_KEY_CURRENT_FACEBOOK_CLIENT_TOKEN, clientToken);
    }

    @Override
    public void setTotalStudents(int totalStudents) {
        putInt(PREF_KEY_TOTAL_STUDENTS, totalStudents);
    }

    @Override
    public void setOrgCreatedDate(String createdDate) {
        putString(PREF_KEY_ORG_CREATED_DATE, createdDate);
    }

    @Override
    public void setTotalSignedUp(int totalSignedUp) {
        putInt(PREF_KEY_TOTAL_SIGNED_UP, totalSignedUp);
    }

    @Override
    public void setTotalStudyMaterial(int totalStudyMaterial) {
        putInt(PREF_KEY_TOTAL_STUDY_MATERIAL, totalStudyMaterial);
    }

    @Override
    public void setAppUsageStartDate(String startDate) {
        putString(PREF_KEY_APP_USAGE_START_DATE, startDate);
    }

    @Override
    public void setYoutubeHtml(String youtubeHtml) {
        putString(PREF_KEY_YOUTUBE_HTML, youtubeHtml);
    }

    @Override
    public void setRestrictScreenCast(int restrict) {
        putInt(PREF_KEY_RESTRICT_SCREEN_CAST, restrict);
    }

    @Override
    public void setCurrencySymbol(String currencySymbol) {
        putString(PREF_KEY_CURRENCY_SYMBOL, currencySymbol);
    }

    @Override
    public void setInternationalFormat(int international) {
        putInt(PREF_KEY_INTERNATIONAL_FORMAT, international);
    }

    @Override
    public void setPostfix(int postfix) {
        putInt(PREF_KEY_POSTFIX, postfix);
    }

    @Override
    public void setAppIconUrl(String appIconUrl) {
        putString(PREF_KEY_APP_ICON_URL, appIconUrl);
    }

    @Override
    public void setOrgName(String orgName) {
        putString(PREF_KEY_ORG_NAME, orgName);
    }

    @Override
    public void setContactUs(String contactUsJson) {
        putString(PREF_KEY_CONTACT_US, contactUsJson);
    }

    @Override
    public void setSendSmsEnabled(int enabled) {
        putInt(PREF_KEY_SEND_SMS_ENABLED, enabled);
    }

    @Override
    public void setNewStoreUI(int newStoreUi) {
        putInt(PREF_KEY_NEW_STORE_UI, newStoreUi);
    }

    @Override
    public void setNewLoader(int newLoader) {
        putInt(PREF_KEY_NEW_LOADER, newLoader);
    }

    @Override
    public void setWebStoreEnabled(int enabled) {
        putInt(PREF_KEY_WEB_STORE_ENABLED, enabled);
    }

    @Override
    public void setWebStoreUrl(String webStoreUrl) {
        putString(PREF_KEY_WEB_STORE_URL, webStoreUrl);
    }

    @Override
    public void setOrgAppColor(String color) {
        putString(PREF_KEY_ORG_APP_COLOR, color);
    }

    @Override
    public void setImgMarketing(String imgMarketing) {
        putString(PREF_KEY_IMG_MARKETING, imgMarketing);
    }

    @Override
    public void setDiy(int diy) {
        putInt(PREF_KEY_DIY, diy);
    }

    @Override
    public void setBuildTypeSix(boolean buildTypeSix) {
        // Stored as a boolean.
        prefs.edit().putBoolean(PREF_KEY_BUILD_TYPE_SIX, buildTypeSix).apply();
    }

    @Override
    public void setActiveSubscriber(int activeSubscriber) {
        putInt(PREF_KEY_ACTIVE_SUBSCRIBER, activeSubscriber);
    }

    @Override
    public void setGenericShare(int genericShare) {
        putInt(PREF_KEY_GENERIC_SHARE, genericShare);
    }

    @Override
    public void setNewLiveServiceEnabled(int enabled) {
        putInt(PREF_KEY_NEW_LIVE_SERVICE_ENABLED, enabled);
    }

    @Override
    public void setOfflineDeletionOnLogout(long offlineDeletionOnLogout) {
        // Read back by getOfflineDeletionTime.
        putLong(PREF_KEY_OFFLINE_DELETION_ON_LOGOUT, offlineDeletionOnLogout);
    }

    @Override
    public void setOfflineCheckMaxHours(int hours) {
        // Read back by getOfflineSyncInterval, which converts these hours to milliseconds.
        putInt(PREF_KEY_OFFLINE_CHECK_MAX_HOURS, hours);
    }

    @Override
    public void setCanAssignLiveClass(int canAssign) {
        putInt(PREF_KEY_CAN_ASSIGN_LIVE_CLASS, canAssign);
    }

    @Override
    public void setCourseMultipleValidityEnabled(int enabled) {
        putInt(PREF_KEY_COURSE_MULTIPLE_VALIDITY_ENABLED, enabled);
    }

    @Override
    public int getCourseMultipleValidityEnabled() {
        // 0 when unset.
        return getInt(PREF_KEY_COURSE_MULTIPLE_VALIDITY_ENABLED, 0);
    }

    @Override
    public void setAllowExceedsCapabilitiesExo(int allow) {
        putInt(PREF_KEY_ALLOW_EXCEEDS_CAPABILITIES_EXO, allow);
    }

    @Override
    public void setCountryCode(String countryCode) {
        putString(PREF_KEY_COUNTRY_CODE, countryCode);
    }

    @Override
    public void setDefaultLanguage(String language) {
        putString(PREF_KEY_DEFAULT_LANGUAGE, language);
    }

    @Override
    public void setBatchesEnabled(int enabled) {
        putInt(PREF_KEY_BATCHES_ENABLED, enabled);
    }

    @Override
    public void setEnquiryEnabled(int enabled) {
        putInt(PREF_KEY_ENQUIRY_ENABLED, enabled);
    }

    @Override
    public void setLatestApkVersion(String version) {
        putString(PREF_KEY_LATEST_APK_VERSION, version);
    }

    @Override
    public void setApkUrl(String apkUrl) {
        putString(PREF_KEY_APK_URL, apkUrl);
    }

    @Override
    public void setForceUpdateApkEnabled(int enabled) {
        // The latest version, APK URL and force-update flag are read back near the end of this
        // class.
        putInt(PREF_KEY_FORCE_UPDATE_APK_ENABLED, enabled);
    }

    // ---- org settings before login

    @Override
    public OrgSettingsResponse getOrgSettings() {
        // Null when org settings were never saved or the stored JSON cannot be parsed.
        return fromJson(PREF_KEY_ORG_SETTINGS, OrgSettingsResponse.class);
    }

    @Override
    public void setOrgSettings(OrgSettingsResponse orgSettings) {
        // Serialized with Gson; null removes the key.
        putJson(PREF_KEY_ORG_SETTINGS, orgSettings);
    }

    @Override
    public void setDateTimeStamp(Long dateTimeStamp) {
        // Null removes the key.
        putNullableLong(PREF_KEY_DATE_TIME_STAMP, dateTimeStamp);
    }

    @Override
    public void setTimeFormat(String timeFormat) {
        putString(PREF_KEY_TIME_FORMAT, timeFormat);
    }

    // ---- backend

    @Override
    public Observable<GenerateOtp> generateOtpRequest(JsonObject request) {
        // Network methods return the endpoint's Observable as is; with Retrofit's RxJava adapter
        // the request is sent on subscription, and the thread is chosen by the caller.
        return api.generateOtp(request);
    }

    @Override
    public Observable<GenerateOtp> resendOtpRequest(JsonObject request) {
        return api.resendOtp(request);
    }

    @Override
    public Observable<JsonObject> loginWithOtpRequest(JsonObject request) {
        return api.loginWithOtp(request);
    }

    @Override
    public Observable<JsonObject> guestLoginRequest(JsonObject request) {
        return api.guestLogin(request);
    }

    @Override
    public Observable<JsonObject> loginUser(JsonObject request) {
        return api.loginUser(request);
    }

    @Override
    public Observable<JsonObject> checkUserRegistered(JsonObject request) {
        return api.checkUserRegistered(request);
    }

    @Override
    public Observable<JsonObject> loginWithOrgCode(JsonObject request) {
        return api.loginWithOrgCode(request);
    }

    @Override
    public Observable<AuthTokenModel> refreshAuth(JsonObject body) {
        // Only makes the request; the new tokens are stored by callers through setAccessToken and
        // related setters.
        return api.refreshAuthToken(body);
    }

    @Override
    public Observable<BaseResponseModel> updateDeviceToken(String accessToken, JsonObject body) {
        // Takes the token from the caller rather than reading the stored one, as do the other
        // authorized calls.
        return api.updateDeviceToken(accessToken, body);
    }

    @Override
    public Observable<FeeSettingsModel> feeSettings(String accessToken, Integer tutorId) {
        return api.feeSettings(accessToken, tutorId);
    }

    @Override
    public Observable<OrgDetailsResponse> orgDetails(String accessToken) {
        return api.orgDetails(accessToken);
    }

    @Override
    public Observable<UserDetailsResponse> userDetails(String accessToken) {
        return api.userDetails(accessToken);
    }

    @Override
    public Observable<BlockedPackagesResponse> blockedPackages(String accessToken) {
        return api.blockedPackages(accessToken);
    }

    @Override
    public Observable<CreateLeadResponse> createLead(String accessToken, JsonObject body) {
        return api.createLead(accessToken, body);
    }

    @Override
    public Observable<OrgSettingsResponse> fetchOrgSettings(String countryCode, String timeZone, int orgId,
                                                            String orgCode) {
        // The Observable form of the org settings request; fetchOrgSettingsResult builds on it.
        return api.orgSettings(countryCode, timeZone, orgId, orgCode);
    }

    @Override
    public LiveData<ApiResult<OrgSettingsResponse>> fetchOrgSettingsResult(String countryCode, String timeZone,
                                                                           int orgId, String orgCode) {
        // A new LiveData is created per call, so each observer gets one result for its own
        // request.
        MutableLiveData<ApiResult<OrgSettingsResponse>> result = new MutableLiveData<>();
        // subscribeOn moves the request to the IO scheduler, which is why the callbacks use
        // postValue: setValue from a background thread would throw.
        fetchOrgSettings(countryCode, timeZone, orgId, orgCode)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> result.postValue(new ApiResult<>(response, null)),
                        error -> result.postValue(new ApiResult<>(null, error instanceof RetrofitException
                                ? (RetrofitException) error : RetrofitException.unexpectedError(error))));
        // Returned before the request finishes; the value arrives later through postValue on the
        // main thread.
        return result;
    }

    @Override
    public Observable<ForceUpdateModel> fetchForceUpdate(String orgCode, String appVersion) {
        // Sends the org code and app version and returns the server's update decision without
        // storing it.
        return api.forceUpdate(orgCode, appVersion);
    }

    // ---- home tabs, a parent's children, a batch's students

    @Override
    public Observable<co.valmera.app.data.model.tabs.BottomTabsResponse> fetchBottomTabs(String accessToken,
                                                                                       Integer studentId) {
        // Student id may be null; it is passed through unchanged.
        return api.bottomTabs(accessToken, studentId);
    }

    @Override
    public Observable<JsonObject> fetchChildren(String accessToken) {
        return api.children(accessToken);
    }

    @Override
    public Observable<JsonObject> fetchBatchDetails(String accessToken, String batchCode) {
        return api.batchDetails(accessToken, batchCode);
    }

    @Override
    public Observable<JsonObject> updateBatch(String accessToken, String batchCode, JsonObject body) {
        return api.updateBatch(accessToken, batchCode, body);
    }

    @Override
    public Observable<JsonObject> createBatch(String accessToken, JsonObject body) {
        return api.createBatch(accessToken, body);
    }

    @Override
    public Observable<JsonObject> fetchSubjects(String accessToken) {
        return api.subjects(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.studentlist.StudentListModel> fetchBatchStudents(
            String accessToken, String batchCode, String studentsType, int isActive, int offset, int limit) {
        // Offset and limit are forwarded unchanged for paging.
        return api.batchStudents(accessToken, batchCode, studentsType, isActive, offset, limit);
    }

    @Override
    public Observable<co.valmera.app.data.model.studentlist.StudentListModel> fetchCourseStudents(
            String accessToken, int courseId, String studentsType, int isActive, int offset, int limit) {
        return api.courseStudents(accessToken, courseId, studentsType, isActive, offset, limit);
    }

    @Override
    public Observable<BaseResponseModel> removeBatchStudent(String accessToken, String batchCode, int studentId) {
        return api.removeBatchStudent(accessToken, batchCode, studentId);
    }

    @Override
    public Observable<BaseResponseModel> updateBatchStudentStatus(String accessToken, String batchCode,
                                                                  int studentId, int isActive) {
        // Builds the body here; for example isActive 0 gives {"isActive":0}.
        JsonObject body = new JsonObject();
        body.addProperty("isActive", isActive);
        return api.updateBatchStudentStatus(accessToken, batchCode, studentId, body);
    }

    @Override
    public Observable<BaseResponseModel> answerJoinRequest(String accessToken, String batchCode, int studentId,
                                                           boolean accept, boolean acceptAll) {
        // For studentId 12, accept true and acceptAll false the body is
        // {"studentId":12,"accept":true,"acceptAll":false}.
        JsonObject body = new JsonObject();
        body.addProperty("studentId", studentId);
        body.addProperty("accept", accept);
        body.addProperty("acceptAll", acceptAll);
        return api.answerJoinRequest(accessToken, batchCode, body);
    }

    @Override
    public Observable<BaseResponseModel> addBatchStudents(String accessToken, String batchCode, java.util.List<Integer> studentIds) {
        JsonObject body = new JsonObject();
        // toJsonTree turns the id list into a JSON array; for example [3, 7] gives
        // {"studentIds":[3,7]}.
        body.add("studentIds", new Gson().toJsonTree(studentIds));
        return api.addBatchStudents(accessToken, batchCode, body);
    }

    // ---- chat list

    @Override
    public int getSelectedTutorId() {
        // 0 when unset, not -1.
        return getInt(PREF_KEY_SELECTED_TUTOR_ID, 0);
    }

    @Override
    public int getSelectedTutorItemId() {
        // 0 when unset.
        return getInt(PREF_KEY_SELECTED_TUTOR_ITEM_ID, 0);
    }

    @Override
    public Observable<ConversationModelV2> getConversations(String accessToken, String category, String search,
                                                            int offset, int limit, Integer tutorId) {
        // Tutor id may be null and is forwarded as is.
        return api.conversations(accessToken, category, search, offset, limit, tutorId);
    }

    @Override
    public Observable<ConversationDetailsModel> getConversation(String accessToken, String conversationId) {
        return api.conversation(accessToken, conversationId);
    }

    @Override
    public Observable<TutorListModel> getChatTutors(String accessToken) {
        return api.chatTutors(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> sendMessageReceipt(String accessToken, JsonObject body) {
        return api.messageReceipt(accessToken, body);
    }

    @Override
    public Observable<CategoryResponseModel> fetchCategories(String accessToken, String selectedIds) {
        return api.categories(accessToken, selectedIds);
    }

    @Override
    public Observable<SaveCategoriesResponseModel> saveCategories(String accessToken, JsonObject body) {
        return api.saveCategories(accessToken, body);
    }

    /**
     * These late keys, like those further down, are in no clearing group, so their values survive
     * every clearing call.
     */
    static final String PREF_KEY_LATEST_APK_VERSION_CODE = "PREF_KEY_LATEST_APK_VERSION_CODE";
    static final String PREF_KEY_ANALYTICS_ENABLED = "PREF_KEY_ANALYTICS_ENABLED";
    static final String PREF_KEY_AUTO_DOWNLOAD_ENABLED = "PREF_KEY_AUTO_DOWNLOAD_ENABLED";
    static final String PREF_KEY_PIP_ENABLED = "PREF_KEY_PIP_ENABLED";
    static final String PREF_KEY_NOTIFICATION_SOUND_ENABLED = "PREF_KEY_NOTIFICATION_SOUND_ENABLED";
    static final String PREF_KEY_NOTIFICATION_VIBRATION_ENABLED = "PREF_KEY_NOTIFICATION_VIBRATION_ENABLED";
    static final String PREF_KEY_LOGIN_TOGGLE_STATE = "PREF_KEY_LOGIN_TOGGLE_STATE";
    static final String PREF_KEY_APK_TOGGLE_STATE = "PREF_KEY_APK_TOGGLE_STATE";
    static final String PREF_KEY_CUSTOM_GRADING_STATE = "PREF_KEY_CUSTOM_GRADING_STATE";

    @Override
    public String getLatestApkVersion() {
        // Reads directly with a null default, the same as getString would.
        return prefs.getString(PREF_KEY_LATEST_APK_VERSION, null);
    }

    @Override
    public String getApkUrl() {
        return prefs.getString(PREF_KEY_APK_URL, null);
    }

    @Override
    public int getLatestApkVersionCode() {
        // 0 when unset.
        return getInt(PREF_KEY_LATEST_APK_VERSION_CODE, 0);
    }

    @Override
    public void setLatestApkVersionCode(int versionCode) {
        putInt(PREF_KEY_LATEST_APK_VERSION_CODE, versionCode);
    }

    @Override
    public boolean isAnalyticsEnabled() {
        // Analytics defaults to on when never written.
        return prefs.getBoolean(PREF_KEY_ANALYTICS_ENABLED, true);
    }

    @Override
    public void setAnalyticsEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_KEY_ANALYTICS_ENABLED, enabled).apply();
    }

    @Override
    public boolean isAutoDownloadEnabled() {
        // Auto download defaults to off.
        return prefs.getBoolean(PREF_KEY_AUTO_DOWNLOAD_ENABLED, false);
    }

    @Override
    public void setAutoDownloadEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_KEY_AUTO_DOWNLOAD_ENABLED, enabled).apply();
    }

    @Override
    public boolean getWatermarkRotationStatus() {
        // Both flags use literal keys and default to false when unset.
        return prefs.getBoolean("PREF_KEY_WATERMARK_ROTATION", false);
    }

    @Override
    public boolean getShowAllVideoQualities() {
        return prefs.getBoolean("PREF_KEY_SHOW_ALL_VIDEO_QUALITIES", false);
    }

    @Override
    public boolean isPipEnabled() {
        // Picture-in-picture, notification sound and vibration default to true when unset.
        return prefs.getBoolean(PREF_KEY_PIP_ENABLED, true);
    }

    @Override
    public void setPipEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_KEY_PIP_ENABLED, enabled).apply();
    }

    @Override
    public boolean isNotificationSoundEnabled() {
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_SOUND_ENABLED, true);
    }

    @Override
    public void setNotificationSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_SOUND_ENABLED, enabled).apply();
    }

    @Override
    public boolean isNotificationVibrationEnabled() {
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_VIBRATION_ENABLED, true);
    }

    @Override
    public void setNotificationVibrationEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_VIBRATION_ENABLED, enabled).apply();
    }

    @Override
    public int getLoginToggleState() {
        // Defaults to NO's value when unset.
        return getInt(PREF_KEY_LOGIN_TOGGLE_STATE, AppConstants.YesNo.NO.getValue());
    }

    @Override
    public void setLoginToggleState(int state) {
        putInt(PREF_KEY_LOGIN_TOGGLE_STATE, state);
    }

    @Override
    public int getApkToggleState() {
        // Defaults to INVALID's value, so callers can tell a never-set toggle apart from a stored
        // choice.
        return getInt(PREF_KEY_APK_TOGGLE_STATE, AppConstants.YesNo.INVALID.getValue());
    }

    @Override
    public void setApkToggleState(int state) {
        putInt(PREF_KEY_APK_TOGGLE_STATE, state);
    }

    @Override
    public int getCustomGradingState() {
        // Same INVALID default as the APK toggle.
        return getInt(PREF_KEY_CUSTOM_GRADING_STATE, AppConstants.YesNo.INVALID.getValue());
    }

    @Override
    public void setCustomGradingState(int state) {
        putInt(PREF_KEY_CUSTOM_GRADING_STATE, state);
    }

    @Override
    public Observable<UserSettingsModel> userSettings(String accessToken) {
        return api.userSettings(accessToken);
    }

    @Override
    public Observable<UserSettingsModel> updateUserSettings(String accessToken, JsonObject body) {
        return api.updateUserSettings(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> logoutUser(String accessToken) {
        // Only calls the endpoint; local keys are cleared separately through clearAuth or
        // clearSession.
        return api.logout(accessToken);
    }

    static final String PREF_KEY_PERMISSION_REQUEST_MAP = "PREF_KEY_PERMISSION_REQUEST_MAP";
    static final String PREF_KEY_STORED_STRING = "PREF_KEY_STORED_STRING";

    @Override
    public Observable<BaseResponseModel> sendDeeplink(String accessToken, JsonObject body) {
        return api.sendDeeplink(accessToken, body);
    }

    @Override
    public java.util.Map<String, Boolean> getPermissionRequestMap() {
        // Returns null when nothing is stored, unlike the roadblock map which returns an empty
        // map; this method has no catch, so unparsable JSON raises Gson's JsonSyntaxException to
        // the caller.
        String json = getString(PREF_KEY_PERMISSION_REQUEST_MAP);
        if (json == null) return null;
        return new Gson().fromJson(json, new TypeToken<HashMap<String, Boolean>>() {
        }.getType());
    }

    @Override
    public void savePermissionRequestMap(java.util.Map<String, Boolean> permissionMap) {
        // A null map serializes to the text "null", which getPermissionRequestMap then parses back
        // to null.
        putString(PREF_KEY_PERMISSION_REQUEST_MAP, new Gson().toJson(permissionMap));
    }

    @Override
    public String getStoredString() {
        // Null when unset.
        return getString(PREF_KEY_STORED_STRING);
    }

    @Override
    public String getLastLoginInput() {
        // The last login input is taken from the saved mobile.
        return getString(PREF_KEY_SAVED_LOGIN_MOBILE);
    }

    @Override
    public String getAlternateLoginInput() {
        // The alternate input is the saved email.
        return getString(PREF_KEY_SAVED_LOGIN_EMAIL);
    }

    @Override
    public String getUserKey() {
        // Turns the numeric id into a string key; for example 42 gives "42", while the unset -1 or
        // 0 gives null.
        int userId = getUserId();
        return userId > 0 ? String.valueOf(userId) : null;
    }

    @Override
    public Observable<co.valmera.app.data.model.dynamiccards.FeedResponse> fetchHomeFeed(
            String accessToken, String screen, String query, Integer categoryId) {
        // Category id may be null and is passed through.
        return api.homeFeed(accessToken, screen, query, categoryId);
    }

    @Override
    public Observable<co.valmera.app.data.model.batch.list.BatchesListResponse> fetchUserBatches(
            String accessToken, Integer studentId) {
        return api.userBatches(accessToken, studentId);
    }

    @Override
    public Observable<co.valmera.app.data.model.reports.ReportsResponse> fetchReports(String accessToken) {
        return api.reports(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.leaderboard.LeaderboardResponse> fetchLeaderboard(
            String accessToken, String type, Integer testId, Integer batchTestId, Integer contentId,
            Integer courseId, Integer limit) {
        // Each nullable id is forwarded unchanged.
        return api.leaderboard(accessToken, type, testId, batchTestId, contentId, courseId, limit);
    }

    // ---- the tutor home: toolbar, roadblocks, terms, coach marks

    static final String PREF_KEY_IS_REVIEWER = "PREF_KEY_IS_REVIEWER";
    /**
     * Coach mark count and date are in no clearing group, so they persist across users.
     */
    static final String PREF_KEY_COACH_MARK_SHOWN_COUNT = "PREF_KEY_COACH_MARK_SHOWN_COUNT";
    static final String PREF_KEY_COACH_MARK_SHOWN_DATE = "PREF_KEY_COACH_MARK_SHOWN_DATE";
    /**
     * Holds a JSON map from category id to the time it was shown, kept across logouts.
     */
    static final String PREF_KEY_SHOWN_ROADBLOCK_CATEGORIES = "PREF_KEY_SHOWN_ROADBLOCK_CATEGORIES";

    @Override
    public int getBatchPermission() {
        // Reads the batch full-permission key with 0 as default.
        return getInt(PREF_KEY_BATCH_FULL_PERMISSION, 0);
    }

    @Override
    public int getSubAdmin() {
        // 0 when unset; isOwner compares this to YES.
        return getInt(PREF_KEY_SUB_ADMIN, 0);
    }

    @Override
    public void setIsReviewer(int isReviewer) {
        // Stored as an int in no clearing group.
        putInt(PREF_KEY_IS_REVIEWER, isReviewer);
    }

    @Override
    public int getCoachMarkShownCount() {
        // 0 when unset.
        return getInt(PREF_KEY_COACH_MARK_SHOWN_COUNT, 0);
    }

    @Override
    public void setCoachMarkShownCount(int count) {
        putInt(PREF_KEY_COACH_MARK_SHOWN_COUNT, count);
    }

    @Override
    public String getCoachMarkShownDate() {
        return getString(PREF_KEY_COACH_MARK_SHOWN_DATE);
    }

    @Override
    public void setCoachMarkShownDate(String date) {
        putString(PREF_KEY_COACH_MARK_SHOWN_DATE, date);
    }

    @Override
    public java.util.Map<Integer, Long> getShownRoadblockCategories() {
        String json = getString(PREF_KEY_SHOWN_ROADBLOCK_CATEGORIES);
        // A missing entry gives a new empty map, so addShownRoadblockCategory can always put into
        // the result.
        if (json == null) return new HashMap<>();
        // Gson writes Integer map keys as JSON strings and the TypeToken turns them back into
        // Integer; for example {"5":1000} reads as 5 → 1000L.
        return new Gson().fromJson(json, new TypeToken<HashMap<Integer, Long>>() {
        }.getType());
    }

    @Override
    public void addShownRoadblockCategory(int categoryId) {
        // Reads the whole map, adds one entry, and writes the map back.
        java.util.Map<Integer, Long> shown = getShownRoadblockCategories();
        // Putting an id that is already present replaces its time; for example {3:1000} with 3
        // added at 3000 becomes {3:3000}, and adding 5 at 2000 gives {3:3000, 5:2000}.
        shown.put(categoryId, System.currentTimeMillis());
        putString(PREF_KEY_SHOWN_ROADBLOCK_CATEGORIES, new Gson().toJson(shown));
    }

    @Override
    public Observable<co.valmera.app.data.model.base.ToolbarItemsResponse> fetchToolbarItems(String accessToken) {
        // Toolbar items, roadblocks and terms are fetched without caching.
        return api.toolbarItems(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.common.InAppRoadblockResponse> fetchRoadblocks(String accessToken) {
        return api.roadblocks(accessToken);
    }

    @Override
    public Observable<JsonObject> fetchTermsAndConditions(String accessToken) {
        return api.termsAndConditions(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> acceptTermsAndConditions(String accessToken) {
        return api.acceptTerms(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> sendFeedback(String accessToken, JsonObject body) {
        return api.feedback(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.base.RegisteredUsersModel> registeredUsers(String accessToken) {
        return api.registeredUsers(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> removeUser(String accessToken, int userId) {
        // The user id is forwarded as given.
        return api.removeUser(accessToken, userId);
    }

    @Override
    public Observable<co.valmera.app.data.model.studentprofile.TabsResponseModel> profileTabs(String accessToken, int userId) {
        return api.profileTabs(accessToken, userId);
    }

    @Override
    public Observable<BaseResponseModel> updateProfileImage(String accessToken, int userId, JsonObject body) {
        return api.updateProfileImage(accessToken, userId, body);
    }

    @Override
    public Observable<JsonObject> updateProfile(String accessToken, JsonObject body) {
        // Profile edits are sent as given; stored profile keys are updated through their own
        // setters.
        return api.updateProfile(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.payments.TutorBankDetailsModel> getTutorBankDetails(String accessToken) {
        return api.getTutorBankDetails(accessToken);
    }

    @Override
    public String getUserDesignation() {
        // Designation is in AUTH_KEYS, so it clears with the session.
        return getString(PREF_KEY_CURRENT_USER_DESIGNATION);
    }

    @Override
    public void setUserDesignation(String designation) {
        putString(PREF_KEY_CURRENT_USER_DESIGNATION, designation);
    }

    @Override
    public Observable<BaseResponseModel> addParent(String accessToken, JsonObject body) {
        return api.addParent(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> updateParent(String accessToken, int parentId, JsonObject body) {
        return api.updateParent(accessToken, parentId, body);
    }

    @Override
    public Observable<BaseResponseModel> updateStudentStatus(String accessToken, int studentId, JsonObject body) {
        return api.updateStudentStatus(accessToken, studentId, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.upload.FileUploadModel> uploadFile(String accessToken, String fileName, int tutorId, okhttp3.RequestBody file) {
        // The file arrives as an OkHttp RequestBody already built by the caller.
        return api.uploadFile(accessToken, fileName, tutorId, file);
    }

    // ---- the tutor home's batches tab and the timetable

    @Override
    public Observable<co.valmera.app.data.model.batchV2.BatchesListingModel> fetchBatchesListing(String accessToken) {
        // Batch listing, events and notifications are plain pass-through calls.
        return api.batchesListing(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.timetable.EventsResponse> fetchEvents(String accessToken) {
        return api.events(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> createEvent(String accessToken, JsonObject body) {
        return api.createEvent(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> updateEvent(String accessToken, int eventId, JsonObject body) {
        return api.updateEvent(accessToken, eventId, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.notifications.NotificationsResponse> fetchNotifications(String accessToken, String type) {
        return api.notifications(accessToken, type);
    }

    @Override
    public Observable<BaseResponseModel> markNotificationRead(String accessToken, String id) {
        return api.markNotificationRead(accessToken, id);
    }

    @Override
    public Observable<BaseResponseModel> deleteNotification(String accessToken, String id) {
        return api.deleteNotification(accessToken, id);
    }

    // ---- batches and classes

    @Override
    public Observable<co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings> fetchBatchTabs(String accessToken, String batchCode) {
        // The batch code selects which batch's tab order is returned.
        return api.batchTabs(accessToken, batchCode);
    }

    @Override
    public Observable<co.valmera.app.data.model.batch.list.ResourceStatusResponseModel> fetchResourceStatus(
            String accessToken, String batchCode, String videoId) {
        return api.resourceStatus(accessToken, batchCode, videoId);
    }

    @Override
    public Observable<JsonObject> fetchBatchClasses(String accessToken, int batchId, String date, String search, int offset, int limit) {
        // Offset and limit page the class list.
        return api.batchClasses(accessToken, batchId, date, search, offset, limit);
    }

    @Override
    public Observable<BaseResponseModel> createClasses(String accessToken, JsonObject body) {
        return api.createClasses(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> updateClass(String accessToken, int classId, JsonObject body) {
        return api.updateClass(accessToken, classId, body);
    }

    @Override
    public Observable<BaseResponseModel> deleteClass(String accessToken, int classId) {
        return api.deleteClass(accessToken, classId);
    }

    @Override
    public Observable<JsonObject> fetchClassSubjects(String accessToken, int batchId) {
        return api.classSubjects(accessToken, batchId);
    }

    @Override
    public Observable<JsonObject> fetchSubjectChapters(String accessToken, int subjectId) {
        return api.subjectChapters(accessToken, subjectId);
    }

    @Override
    public Observable<JsonObject> fetchClassFaculties(String accessToken, String batchCode) {
        return api.classFaculties(accessToken, batchCode);
    }

    // ---- chat window

    @Override
    public String getDownloadedFilePath(String messageId) {
        // Keys are built from the message id; for example message "m1" uses the key
        // "chat_download_m1".
        String path = getString("chat_download_" + messageId);
        // A stored path is returned only while the file still exists; a deleted file gives null
        // even though the preference entry remains.
        return path != null && new java.io.File(path).exists() ? path : null;
    }

    @Override
    public void updateMessageStatus(String conversationId, String messageId) {
        // Keeps one entry per conversation under "chat_last_seen_" plus its id, overwriting the
        // previous message id; these dynamic keys are in no clearing group.
        prefs.edit().putString("chat_last_seen_" + conversationId, messageId).apply();
    }

    @Override
    public Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse> getConversationMessages(String accessToken, String conversationId,
                                                                             String lastMessageId, Integer orgId, int userId) {
        // Shares its endpoint with getParentMessages; this form sends a last message id and nulls
        // for the parent and child ids.
        return api.conversationMessages(accessToken, conversationId, lastMessageId, null, null);
    }

    @Override
    public Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse> getParentMessages(String accessToken, String conversationId,
                                                                       String parentMessageId, String childMessageId,
                                                                       Integer orgId, int userId) {
        // The thread form sends null for the last message id and passes the parent and child
        // message ids.
        return api.conversationMessages(accessToken, conversationId, null, parentMessageId, childMessageId);
    }

    @Override
    public Observable<co.valmera.app.data.model.chatV2.ParticipantsResponseModel> getParticipants(String accessToken, String conversationId, String search,
                                                                  int limit, int offset, int orgId, int userId) {
        return api.participants(accessToken, conversationId, search, limit, offset);
    }

    @Override
    public Observable<co.valmera.app.data.model.chat.CreateConversationResponse> createConversation(String accessToken, int participantId,
                                                                       Integer orgId, int userId) {
        // Calls the check endpoint with the participant id.
        return api.checkConversation(accessToken, participantId);
    }

    @Override
    public Observable<co.valmera.app.data.model.chat.CreateConversationResponse> startConversation(String accessToken, JsonObject body,
                                                                      Integer orgId, int userId) {
        // Starts a conversation from a body built by the caller.
        return api.startConversation(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> deleteMessages(String accessToken, JsonObject body, Integer orgId, int userId) {
        return api.deleteMessages(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> leaveConversation(String accessToken, JsonObject body, Integer orgId, int userId) {
        return api.leaveConversation(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> updateConversation(String accessToken, JsonObject body, Integer orgId, int userId) {
        return api.updateConversation(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> updateConversationPermission(String accessToken, JsonObject body, Integer orgId, int userId) {
        return api.updateConversationPermission(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.chatV2.ReportConversationModel> getReportConversationMeta(String accessToken, Integer orgId, int userId) {
        return api.reportMeta(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> reportConversation(String accessToken, co.valmera.app.data.model.chatV2.ReportAbusiveChat body, Integer orgId, int userId) {
        return api.reportConversation(accessToken, body);
    }

    // ---- chat: recipients and groups

    @Override
    public Observable<co.valmera.app.data.model.chatV2.filters.FiltersData> getChatFilters(String accessToken, String type, String search, int offset) {
        return api.chatFilters(accessToken, type, search, offset);
    }

    @Override
    public Observable<co.valmera.app.data.model.chatV2.RecipientsResponseModel> getChatRecipients(String accessToken, String conversationId, String search,
                                                                  int offset, int limit, String batchIds, String courseIds,
                                                                  String appDownloadIds, String userTypeIds) {
        // The id filters are comma-style strings passed through as given.
        return api.chatRecipients(accessToken, conversationId, search, offset, limit, batchIds, courseIds, appDownloadIds,
                userTypeIds);
    }

    @Override
    public Observable<BaseResponseModel> addChatParticipants(String accessToken, JsonObject body) {
        return api.addChatParticipants(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> updateGroup(String accessToken, JsonObject body) {
        return api.updateGroup(accessToken, body);
    }

    @Override
    public retrofit2.Call<co.valmera.app.data.model.s3Upload.UploadResponseModel> getSignedUploadUrls(String accessToken, JsonObject body) {
        // Returns a Retrofit Call, not an Observable: nothing is sent until execute() or
        // enqueue(), and a Call can run only once.
        return api.signedUploadUrls(accessToken, body);
    }

    // ---- fees

    @Override
    public Observable<co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel> fetchUserPayments(String accessToken, int userId, Integer categoryId) {
        // Category id may be null.
        return api.userPayments(accessToken, userId, categoryId);
    }

    @Override
    public Observable<BaseResponseModel> recordPayment(String accessToken, int instalmentId, JsonObject body) {
        // Instalment id goes in the request, with the body supplied by the caller.
        return api.recordPayment(accessToken, instalmentId, body);
    }

    @Override
    public Observable<BaseResponseModel> payInstalmentOnline(String accessToken, int instalmentId, JsonObject body) {
        return api.payInstalmentOnline(accessToken, instalmentId, body);
    }

    @Override
    public Observable<BaseResponseModel> sendFeeReminder(String accessToken, JsonObject body) {
        return api.feeReminder(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> fetchFeeRecord(String accessToken, int recordId) {
        return api.feeRecord(accessToken, recordId);
    }

    @Override
    public Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> updateFeeRecord(String accessToken, int recordId, co.valmera.app.data.model.payments.feerecord.FeeRecord record) {
        // The record object is serialized by the endpoint's converter.
        return api.updateFeeRecord(accessToken, recordId, record);
    }

    @Override
    public Observable<FeeSettingsModel> updateFeeSettings(String accessToken, JsonObject body) {
        return api.updateFeeSettings(accessToken, body);
    }

    @Override
    public Observable<FeeSettingsModel> updateEzCreditStatus(String accessToken, JsonObject body) {
        return api.ezCreditStatus(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.caretaker.GetCaretakersModel> fetchCaretakers(String accessToken, String type) {
        // The type string selects which caretakers are listed.
        return api.caretakers(accessToken, type);
    }

    @Override
    public Observable<BaseResponseModel> saveCaretaker(String accessToken, JsonObject body) {
        return api.saveCaretaker(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.payments.structure.FeeStructuresResponse> fetchFeeStructures(String accessToken) {
        return api.feeStructures(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.payments.feerecord.FeeRecordResponse> createFeeRecord(String accessToken, co.valmera.app.data.model.payments.feerecord.FeeRecord record) {
        return api.createFeeRecord(accessToken, record);
    }

    // ---- coupons

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel> coupons(String token, int offset, int limit, String search) {
        // Coupon calls take the token under the name token and pass it on unchanged.
        return api.coupons(token, offset, limit, search);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> couponAvailability(String token, String code) {
        return api.couponAvailability(token, code);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> coupon(String token, String code) {
        return api.coupon(token, code);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse> couponDetails(String token, String code) {
        return api.couponDetails(token, code);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> createCoupon(String token, JsonObject body) {
        return api.createCoupon(token, body);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCoupon(String token, String code, JsonObject body) {
        return api.updateCoupon(token, code, body);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> couponStatus(String token, String code, JsonObject body) {
        return api.couponStatus(token, code, body);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> deleteCoupon(String token, String code) {
        return api.deleteCoupon(token, code);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse> couponLimits(String token, String code, JsonObject body) {
        return api.couponLimits(token, code, body);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCouponCourses(String token, String code, JsonObject body) {
        return api.updateCouponCourses(token, code, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.videostore.course.CourseListModel> couponCourses(String token, String code) {
        return api.couponCourses(token, code);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCouponStudents(String token, String code, JsonObject body) {
        return api.updateCouponStudents(token, code, body);
    }

    @Override
    public Observable<couponselection.CouponSelectionModel> couponStudents(String token, String code) {
        return api.couponStudents(token, code);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel> couponHistory(String token, String code) {
        return api.couponHistory(token, code);
    }

    @Override
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel> couponUsage(String token, String code) {
        return api.couponUsage(token, code);
    }

    @Override
    public Observable<co.valmera.app.data.model.videostore.course.CourseListModel> couponCourseChoices(String token, int offset, String search, String filters) {
        // Filters arrive as one string and are passed through.
        return api.couponCourseChoices(token, offset, search, filters);
    }

    @Override
    public Observable<couponselection.CouponSelectionModel> couponStudentChoices(String token, int offset, String search, String filters) {
        return api.couponStudentChoices(token, offset, search, filters);
    }

    @Override
    public Observable<genericfilters.GenericFiltersModel> couponFilters(String token, String type) {
        // The type string selects which filter set is returned.
        return api.couponFilters(token, type);
    }

    @Override
    public String getCurrencySymbol() {
        // Null when unset.
        return getString(PREF_KEY_CURRENCY_SYMBOL);
    }

    @Override
    public int getCurrencyFlag() {
        // Reads the key written by setInternationalFormat, with 0 as default.
        return getInt(PREF_KEY_INTERNATIONAL_FORMAT, 0);
    }

    @Override
    public String getShareConfig() {
        // Null when unset; this class has no setter for the share config key.
        return getString(PREF_KEY_SHARE_CONFIG);
    }

    @Override
    public Observable<co.valmera.app.data.model.studentprofile.batch.BatchProgressModel.Response> fetchBatchProgress(
            String accessToken, int userId) {
        // Fetches per-user batch progress for the given user id.
        return api.batchProgress(accessToken, userId);
    }

    // ---- recharge and pay

    @Override
    public Observable<co.valmera.app.data.model.sms.SmsDetailsModel> fetchSmsDetails(String accessToken) {
        // SMS and live stream details are fetched live each time.
        return api.smsDetails(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> rechargeSms(String accessToken, JsonObject body) {
        return api.smsRecharge(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.liveClasses.LiveStreamResponseModel> fetchLiveStreamDetails(String accessToken) {
        return api.liveStreamDetails(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> rechargeLiveStream(String accessToken, JsonObject body) {
        return api.liveStreamRecharge(accessToken, body);
    }

    // ---- common recharge

    @Override
    public Observable<co.valmera.app.data.model.credit.HeaderResponseModel> fetchRechargeHeader(String accessToken) {
        // Header data for the common recharge screen is fetched without caching.
        return api.rechargeHeader(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.sms.SmsDetailsModel> fetchEmailDetails(String accessToken) {
        return api.emailDetails(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> rechargeEmail(String accessToken, JsonObject body) {
        return api.emailRecharge(accessToken, body);
    }

    @Override
    public Observable<JsonObject> fetchWalletBalance(String accessToken) {
        // Wallet balance, orders and status come back as raw JsonObject for the caller to read.
        return api.walletBalance(accessToken);
    }

    @Override
    public Observable<JsonObject> createWalletOrder(String accessToken, JsonObject body) {
        return api.walletOrder(accessToken, body);
    }

    @Override
    public Observable<JsonObject> fetchWalletOrderStatus(String accessToken, String orderId) {
        return api.walletOrderStatus(accessToken, orderId);
    }

    @Override
    public Observable<BaseResponseModel> payViaWallet(String accessToken, JsonObject body) {
        return api.walletPay(accessToken, body);
    }

    // ---- enquiries

    @Override
    public Observable<JsonObject> fetchEnquiry(String accessToken, int enquiryId, Integer tutorId) {
        // Tutor id may be null and is forwarded as is.
        return api.enquiry(accessToken, enquiryId, tutorId);
    }

    @Override
    public Observable<JsonObject> updateEnquiry(String accessToken, int enquiryId, JsonObject body) {
        return api.updateEnquiry(accessToken, enquiryId, body);
    }

    @Override
    public Observable<BaseResponseModel> deleteEnquiry(String accessToken, int enquiryId, Integer tutorId) {
        return api.deleteEnquiry(accessToken, enquiryId, tutorId);
    }

    @Override
    public Observable<co.valmera.app.data.model.enquiry.EnquiryListActivityModel> fetchEnquiryActivities(
            String accessToken, int enquiryId, Integer tutorId) {
        return api.enquiryActivities(accessToken, enquiryId, tutorId);
    }

    @Override
    public Observable<BaseResponseModel> updateEnquiryActivity(String accessToken, int enquiryId, JsonObject body) {
        return api.updateEnquiryActivity(accessToken, enquiryId, body);
    }

    @Override
    public Observable<BaseResponseModel> markEnquiryActivityStatus(String accessToken, int enquiryId, int activityId, JsonObject body) {
        // Both the enquiry and the activity id are passed on.
        return api.enquiryActivityStatus(accessToken, enquiryId, activityId, body);
    }

    @Override
    public Observable<BaseResponseModel> updateEnquiryStatus(String accessToken, int enquiryId, JsonObject body) {
        return api.enquiryStatus(accessToken, enquiryId, body);
    }

    @Override
    public Observable<BaseResponseModel> addEnquiryStudent(String accessToken, int enquiryId, JsonObject body) {
        return api.enquiryStudent(accessToken, enquiryId, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.enquiry.EnquiryHistoryList> fetchEnquiryHistory(String accessToken, int enquiryId) {
        // History comes back as a typed list model.
        return api.enquiryHistory(accessToken, enquiryId);
    }

    // ---- notices and messages

    @Override
    public Observable<co.valmera.app.data.model.notifications.NotificationRecipientsModel> fetchNotificationRecipients(String accessToken) {
        // Recipients and landing screens are fetched without caching.
        return api.notificationRecipients(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel.Response> fetchLandingScreens(String accessToken) {
        return api.notificationLandingScreens(accessToken);
    }

    @Override
    public Observable<BaseResponseModel> createNotification(String accessToken, JsonObject body) {
        return api.createNotification(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> editNotification(String accessToken, String id, JsonObject body) {
        return api.editNotification(accessToken, id, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.sms.SmsCountDetailModel.Response> fetchSmsCount(String accessToken, JsonObject body) {
        // The body describes the message so the server can return an SMS count.
        return api.smsCount(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.batch.list.GetBatchesModel> fetchAnnouncementBatches(String accessToken) {
        return api.announcementBatches(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.notices.history.NoticeHistoryResponse> fetchAnnouncements(String accessToken, String batchCode) {
        // Announcements are fetched per batch code; the course variant below uses a course id.
        return api.announcements(accessToken, batchCode);
    }

    @Override
    public Observable<co.valmera.app.data.model.notices.history.NoticeHistoryResponse> fetchCourseAnnouncements(String accessToken, int courseId) {
        return api.courseAnnouncements(accessToken, courseId);
    }

    @Override
    public Observable<BaseResponseModel> createAnnouncement(String accessToken, JsonObject body) {
        return api.createAnnouncement(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> editAnnouncement(String accessToken, int id, JsonObject body) {
        return api.editAnnouncement(accessToken, id, body);
    }

    @Override
    public Observable<BaseResponseModel> deleteAnnouncement(String accessToken, int id) {
        // Deletes by numeric id.
        return api.deleteAnnouncement(accessToken, id);
    }

    @Override
    public Observable<BaseResponseModel> sendBroadcast(String accessToken, JsonObject body) {
        return api.sendBroadcast(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> sendEnquirySms(String accessToken, JsonObject body) {
        return api.sendEnquirySms(accessToken, body);
    }

    // ---- courses

    @Override
    public Observable<co.valmera.app.data.model.videostore.course.CourseDetailModel.Response> getCourseDetail(String accessToken, int courseId) {
        // Course calls below forward ids and bodies unchanged.
        return api.courseDetail(accessToken, courseId);
    }

    @Override
    public Observable<BaseResponseModel> verifyCoursePayment(String accessToken, JsonObject body) {
        return api.coursePayment(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.videostore.content.ContentListModel> getCourseContents(
            String accessToken, int courseId, String batchCode, int folderId) {
        // Batch code and folder id narrow the content list.
        return api.courseContents(accessToken, courseId, batchCode, folderId);
    }

    // ---- a course's page (online batch detail) and its recommended bundle

    @Override
    public Observable<co.valmera.app.data.model.videostore.overview.GetOverviewModel> getCourseOverview(String accessToken, int courseId) {
        return api.courseOverview(accessToken, courseId);
    }

    @Override
    public Observable<co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings> getCourseTabs(String accessToken, int courseId) {
        return api.courseTabs(accessToken, courseId);
    }

    @Override
    public Observable<co.valmera.app.data.model.bundlerecommendation.DataCart.Response> createCourseOrder(String accessToken, JsonObject body) {
        return api.courseOrder(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse> getPaymentGateways(String accessToken, int orgId, String paymentType) {
        // Org id and payment type are forwarded to pick the gateways.
        return api.paymentGateways(accessToken, orgId, paymentType);
    }

    @Override
    public Observable<BaseResponseModel> updateCourseSettings(String accessToken, JsonObject body) {
        return api.courseSettings(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> editCourse(String accessToken, JsonObject body) {
        return api.editCourse(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> removeCourse(String accessToken, int courseId) {
        return api.removeCourse(accessToken, courseId);
    }

    @Override
    public Observable<co.valmera.app.data.model.videostore.overview.GetOverviewModel.StateResponse> getCourseState(String accessToken) {
        return api.courseState(accessToken);
    }

    @Override
    public Observable<co.valmera.app.data.model.bundlerecommendation.BaseBundleModel> getCourseBundle(String accessToken, int courseId) {
        return api.courseBundle(accessToken, courseId);
    }

    @Override
    public Observable<co.valmera.app.data.model.videostore.overview.CourseCouponsModel> getCourseCoupons(String accessToken, int courseId, String courseIds) {
        // Both a single course id and a string of course ids are passed on.
        return api.courseCoupons(accessToken, courseId, courseIds);
    }

    @Override
    public String getMaxCouponJson() {
        // Raw JSON string, null when unset; the key is in no clearing group.
        return getString(PREF_KEY_MAX_COUPON_JSON);
    }

    @Override
    public int getScreenCloseEventFlag() {
        // 0 when unset.
        return getInt(PREF_KEY_SCREEN_CLOSE_EVENT_FLAG, 0);
    }

    @Override
    public void setFailedPaymentCourseId(int courseId) {
        // Outside every clearing group, so the id persists across logouts until overwritten.
        putInt(PREF_KEY_FAILED_PAYMENT_COURSE_ID, courseId);
    }

    // ---- homework and tests

    @Override
    public Observable<co.valmera.app.data.model.homework.AssignmentDetail.ListResponse> fetchBatchHomework(String accessToken, String batchCode) {
        // Homework is fetched per batch code; the user variant takes a user id.
        return api.batchHomework(accessToken, batchCode);
    }

    @Override
    public Observable<co.valmera.app.data.model.homework.AssignmentDetail.ListResponse> fetchUserHomework(String accessToken, int userId) {
        return api.userHomework(accessToken, userId);
    }

    @Override
    public Observable<co.valmera.app.data.model.homework.AssignmentDetail.Response> fetchAssignmentDetail(String accessToken, int homeworkId) {
        return api.homeworkDetail(accessToken, homeworkId);
    }

    @Override
    public Observable<co.valmera.app.data.model.homework.AssignmentStudentDetailsModel.Response> fetchAssignmentStudents(String accessToken, int homeworkId,
            int page, String search, String status) {
        // Page, search and status filter the student list.
        return api.homeworkStudents(accessToken, homeworkId, page, search, status);
    }

    @Override
    public Observable<BaseResponseModel> deleteAssignment(String accessToken, int homeworkId) {
        return api.deleteHomework(accessToken, homeworkId);
    }

    @Override
    public Observable<co.valmera.app.data.model.homework.AssignmentStudentDetail.Response> fetchStudentHomework(String accessToken, int homeworkId, int studentHwId) {
        return api.studentHomework(accessToken, homeworkId, studentHwId);
    }

    @Override
    public Observable<BaseResponseModel> reviewStudentHomework(String accessToken, int homeworkId, int studentHwId, JsonObject body) {
        // Both the homework id and the student's homework id are required.
        return api.reviewStudentHomework(accessToken, homeworkId, studentHwId, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.homework.AssignmentStudentDetail.Response> fetchMyHomework(String accessToken, int homeworkId) {
        return api.myHomework(accessToken, homeworkId);
    }

    @Override
    public Observable<BaseResponseModel> submitHomework(String accessToken, int homeworkId, JsonObject body) {
        return api.submitHomework(accessToken, homeworkId, body);
    }

    @Override
    public Observable<JsonObject> submitSubjectiveTestAnswers(String accessToken, int testId, JsonObject body) {
        // Answers come back as raw JsonObject.
        return api.submitSubjectiveTestAnswers(accessToken, testId, body);
    }

    @Override
    public Observable<BaseResponseModel> createHomework(String accessToken, JsonObject body) {
        return api.createHomework(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> updateHomework(String accessToken, int homeworkId, JsonObject body) {
        return api.updateHomework(accessToken, homeworkId, body);
    }

    @Override
    public Observable<BaseResponseModel> createFreeResourceFolder(String accessToken, JsonObject body) {
        return api.createFreeResourceFolder(accessToken, body);
    }

    // ---- tests of a batch

    @Override
    public Observable<co.valmera.app.data.model.tests.TestsResponse> fetchBatchTests(String accessToken, String batchCode) {
        // Tests are fetched per batch code or per user id.
        return api.batchTests(accessToken, batchCode);
    }

    @Override
    public Observable<co.valmera.app.data.model.tests.TestsResponse> fetchUserTests(String accessToken, int userId) {
        return api.userTests(accessToken, userId);
    }

    @Override
    public Observable<co.valmera.app.data.model.tests.TestResponse> createTest(String accessToken, co.valmera.app.data.model.base.TestBaseModel test) {
        // The test object is serialized by the endpoint's converter.
        return api.createTest(accessToken, test);
    }

    @Override
    public Observable<co.valmera.app.data.model.tests.stats.BatchStats.Response> fetchTestStats(String accessToken, int batchTestId) {
        return api.testStats(accessToken, batchTestId);
    }

    @Override
    public Observable<BaseResponseModel> uploadTestMarks(String accessToken, int batchTestId, JsonObject body) {
        return api.uploadTestMarks(accessToken, batchTestId, body);
    }

    @Override
    public Observable<BaseResponseModel> updateTest(String accessToken, int batchTestId, JsonObject body) {
        return api.updateTest(accessToken, batchTestId, body);
    }

    @Override
    public Observable<BaseResponseModel> deleteTest(String accessToken, int batchTestId) {
        return api.deleteTest(accessToken, batchTestId);
    }

    // ---- a profile's info sections (EditUserProfile)

    @Override
    public Observable<JsonObject> fetchProfileSections(String accessToken, int userId) {
        // Profile sections come back as raw JsonObject.
        return api.profileSections(accessToken, userId);
    }

    @Override
    public Observable<BaseResponseModel> saveProfileSections(String accessToken, JsonObject body) {
        return api.saveProfileSections(accessToken, body);
    }

    @Override
    public Observable<co.valmera.app.data.model.editProfile.VerifyEmailResponseModel> verifyProfileEmail(String accessToken, JsonObject body) {
        // Email verification returns a typed model; the OTP calls below use JsonObject and the
        // base model.
        return api.verifyProfileEmail(accessToken, body);
    }

    @Override
    public Observable<JsonObject> sendProfileOtp(String accessToken, JsonObject body) {
        return api.sendProfileOtp(accessToken, body);
    }

    @Override
    public Observable<BaseResponseModel> verifyProfileOtp(String accessToken, JsonObject body) {
        return api.verifyProfileOtp(accessToken, body);
    }

    // ---- live classes

    @Override
    public Observable<co.valmera.app.data.model.liveClasses.courseList.CourseListResponseModel> fetchLiveCourses(String accessToken, String search, int page, int pageSize, String courseIds) {
        // Page and page size drive paging; course ids arrive as a string.
        return api.liveCourses(accessToken, search, page, pageSize, courseIds);
    }

    @Override
    public Observable<JsonObject> fetchLiveFolders(String accessToken, String courseIds, int parentFolderId) {
        // Parent folder id selects which level of folders is listed.
        return api.liveFolders(accessToken, courseIds, parentFolderId);
    }

    @Override
    public Observable<JsonObject> joinLiveSession(String accessToken, int sessionId) {
        // Sends an empty JSON object {} as the body, so callers only pass the session id.
        return api.joinLiveSession(accessToken, sessionId, new JsonObject());
    }

    @Override
    public Observable<co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel> endLiveSession(String accessToken, int sessionId, JsonObject body) {
        // The end call takes a caller-built body.
        return api.endLiveSession(accessToken, sessionId, body);
    }

    @Override
    public Observable<JsonObject> fetchLiveSurvey(String accessToken, int sessionId) {
        return api.liveSurvey(accessToken, sessionId);
    }

    @Override
    public Observable<BaseResponseModel> submitLiveFeedback(String accessToken, int sessionId, JsonObject body) {
        return api.liveFeedback(accessToken, sessionId, body);
    }

    @Override
    public Observable<JsonObject> fetchLiveSession(String accessToken, int sessionId) {
        // Fetches one live session by id as raw JsonObject.
        return api.liveSession(accessToken, sessionId);
    }
}
