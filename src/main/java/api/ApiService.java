package api;

/**
 * The data manager: the app's one access to its stored session and settings (the valmera_pref
 * SharedPreferences) and to the backend.
 */
public interface ApiService {

    int getUserId();

    int getUserType();

    int getOrgId();

    /** 1 when logging events is turned off for this user. */
    boolean isLoggerDisabled();

    /** The org's flag for asynchronous media codec queueing, read with ViewUtils.isEnabled. */
    int getAsyncQueueingConfig();

    void setSignedUp(boolean signedUp);
}
