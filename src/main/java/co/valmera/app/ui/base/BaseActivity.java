/*
 * Base screen for the app's activities: it injects shared services in onCreate, then links the
 * activity to three application event buses and turns their events into screen actions such as
 * logout, deeplinks, toasts, loading dialogs, error snackbars and navigation. It also implements
 * the MVP view interface, routing most of those callbacks to the same toast, snackbar and progress
 * helpers, and leaves many empty hooks for subclasses to override. For permissions, it shows a
 * rationale dialog, maps storage permissions to what the running Android version accepts, and
 * requests them. It keeps a stored map of permanently refused permissions, which decides when to
 * send the user to the app's settings. At creation it also checks for emulator or root signs,
 * watches device attestation results and listens for finished downloads. The logout bus
 * subscription lasts from onCreate to onDestroy, while the deeplink and action bus subscriptions
 * last from onResume to onPause.
 */
package co.valmera.app.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.viewbinding.ViewBinding;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.Permissions;
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.safetynet.DeviceAttestationData;
import co.valmera.app.data.model.tabs.BottomTabs;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.ApiErrorEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.BlockedPackagesEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.ClearDataEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.CmsBlockedPackagesEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.ConflictErrorEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.ErrorMessageEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.FeeSettingsErrorEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.FeeSettingsEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.LeadCreatedEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.LoadingEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.OrgDetailsEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.ResetSessionEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.SocketEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.TitleEvent;
import co.valmera.app.ui.base.BaseViewModel.Events.UiEvent.ToastEvent;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.common.settings.SettingsActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import adapters.BatchDetailsPagerAdapter;

import common.BaseScreen;
import common.ViewModelFactory;

import helpers.AppInfo;

import api.ApiService;

import di.ActivityComponent;
import di.DaggerActivityComponent;

import dialogs.PermissionRationaleDialog;

import events.DeeplinkEvent;
import co.valmera.app.ui.base.LogoutEvent;

import utils.ViewUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import modules.ActivityModule;

import permissions.AppPermission;
import permissions.PermissionManager;

import platform.AndroidVersion;

import schedulers.SchedulerProvider;

import constants.AppConstants;
import utils.AppLogger;
import utils.AttestationHelper;
import utils.FileUtils;
import utils.ImageLoader;
import utils.LocaleConfigHelper;
import utils.LocalePreferences;
import utils.NetworkUtils;
import utils.PermissionUseCase;
import utils.PermissionUtils;

/**
 * The injected fields and activityComponent are set only in this class's onCreate. A subclass must
 * call super.onCreate before it uses dataManager, schedulerProvider, vmFactory or basePresenter.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseScreen, mvp.BaseMvpView {


    //vars
    public ProgressDialog progressDialog;
    /**
     * Kept apart from progressDialog. showLoadingDialog cancels the previous loading dialog before
     * it stores a new one, so this field holds the latest. dismissLoadingDialog cancels it only
     * while it is showing.
     */
    public ProgressDialog loadingDialog;
    /**
     * Holds only the most recent snackbar from showErrorSnackbar or showSnackbarWithAction. Each
     * of those first dismisses the one shown, so at most one is tracked.
     */
    public Snackbar snackbar;
    /**
     * contentDialog and castDialog are built on their first show call and then reused, so their
     * texts and buttons are fixed from that first use.
     */
    public AlertDialog contentDialog;
    public AlertDialog castDialog;


    /**
     * These four injected fields are null until activityComponent.inject(this) runs in onCreate.
     * dataManager serves both network calls and stored values such as the session token, org id
     * and permission request map.
     */
    @Inject
    public ApiService dataManager;

    @Inject
    public SchedulerProvider schedulerProvider;

    @Inject
    public ViewModelFactory vmFactory;

    /** The shared presenter flows (logout, org details, fee settings) for a screen that attaches to it. */
    @Inject
    public BasePresenter<mvp.BaseMvpView> basePresenter;

    /**
     * logoutSubscription lives from onCreate to onDestroy. logoutStarted makes handleLogoutEvent
     * act on the first logout event only and is never reset within this instance.
     */
    public Disposable logoutSubscription;
    public boolean logoutStarted = false;
    /**
     * deeplinkSubscription and actionSubscription are created again on each onResume and disposed
     * in onPause, so these bus events are handled only while the screen is resumed.
     * deeplinkApiSubscription holds the latest deeplink report call.
     */
    public Disposable deeplinkSubscription;
    public Disposable deeplinkApiSubscription;
    public Disposable actionSubscription;
    /**
     * Registered in onCreate for finished downloads and unregistered in onDestroy.
     */
    public BroadcastReceiver downloadReceiver;

    /**
     * Set to the content view in onCreate. enableTouch, disableTouch2 and resetAppBar all work
     * under it and do nothing useful while it is null.
     */
    public ViewGroup parentView;
    /**
     * Passed to every PermissionRationaleDialog built here. onCreate overwrites it from saved
     * state when the screen is recreated.
     */
    public Boolean permissionDialogCancelable = true;

    /**
     * Built in onCreate. getActivityComponent returns null if it is called before that.
     */
    public ActivityComponent activityComponent;

    /** The pages of a screen with tabs; the screen adds its pages and sets it on its ViewPager. */
    private BatchDetailsPagerAdapter pagerAdapter;
    /**
     * The tab list that a screen with tabs stores through setBottomTabsList. getTabPosition
     * searches the list it is given, not this field.
     */
    private ArrayList<BottomTabs> bottomTabs;
    private OnTabSelectedListener onTabSelectedListener;

    /** Told the tab a screen with tabs selected and the search query typed there. */
    public interface OnTabSelectedListener {
        /**
         * tabName names the tab the screen reports as selected, and query is the search text typed
         * on that tab.
         */
        void onTabSelected(String tabName, String query);
    }

    static {
        // Runs once when the class loads, before any subclass instance exists, so every screen
        // inherits AppCompat's vector drawable support for resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static bridge used from the anonymous rationale dialog listener in requestPermissions. It
     * only forwards to the instance method on the given activity.
     */
    public static PermissionUseCase createPermissionActionFor(BaseActivity baseActivity, int requestCode, ArrayList<AppPermission> grantedPermissions, ArrayList<AppPermission> deniedPermissions, ArrayList<AppPermission> permanentlyDenied, ArrayList<AppPermission> allPermissions) {
        return baseActivity.createPermissionAction(requestCode, grantedPermissions, deniedPermissions, permanentlyDenied, allPermissions);
    }

    /**
     * Static bridge, also used from that listener, to hasMissingPermissions.
     */
    public static boolean checkMissingPermissions(BaseActivity baseActivity, ArrayList<AppPermission> permanentlyDenied) {
        return baseActivity.hasMissingPermissions(permanentlyDenied);
    }

    @SuppressLint("HardwareIds")
    public static boolean isEmulator(Context context) {
        // Reads ANDROID_ID by its raw key. A null value alone makes the method report an emulator.
        String android_id = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // Returns true if any single test matches: a product name, a fingerprint prefix, a model
        // substring, the manufacturer, or a generic brand together with a generic device. For
        // example, BRAND "generic" with DEVICE "generic_x86" matches, but BRAND "generic" alone
        // does not.
        return "sdk".equals(android.os.Build.PRODUCT) || "google_sdk".equals(android.os.Build.PRODUCT) || android_id == null || android.os.Build.FINGERPRINT.startsWith("generic") || android.os.Build.FINGERPRINT.startsWith("unknown") || android.os.Build.MODEL.contains("google_sdk") || android.os.Build.MODEL.contains("Emulator") || android.os.Build.MODEL.contains("Android SDK built for x86") || android.os.Build.MANUFACTURER.contains("Genymotion") || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"));
    }

    public static boolean isRooted(Context context) {
        // on emulators only the Superuser.apk check applies
        boolean emulator = isEmulator(context);
        // The test-keys build tag counts as root only when the device is not an emulator.
        if (!emulator && android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) {
            return true;
        }
        // The Superuser.apk file is checked on every device, emulators included.
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        // The su binary counts only off emulators. For example, an emulator with /system/xbin/su
        // but no Superuser.apk returns false, while a real phone with the same file returns true.
        return !emulator && new File("/system/xbin/su").exists();
    }

    private View getContentView2() {
        // android.R.id.content is the container that the screen's layout is set into. onCreate
        // stores it as parentView.
        return findViewById(android.R.id.content);
    }

    /**
     * Declared with throws Exception so that it can run inside an RxJava Consumer, whose accept
     * method declares it.
     */
    private void handleLogoutEvent(Object object) throws Exception {

        // Reacts only to this package's LogoutEvent from the primary bus. The view model's
        // LogoutEvent arrives on the chat bus, and handleActionEvent handles it with
        // redirectToLogin.
        if (object instanceof LogoutEvent) {
            if (!logoutStarted) {
                logoutStarted = true;
                // Logout is passed to SettingsActivity as the PARAM_LOG_OUT key with an empty
                // value. This screen is not finished here.
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("PARAM_LOG_OUT", "");
                this.startActivity(intent);
            }
        }
    }

    public static void reportLogoutError(final Throwable throwable) throws Exception {
        // Only the throwable's message is wrapped in a new Exception for FileUtils.logError, so
        // the logged stack trace starts here rather than where the bus stream failed.
        FileUtils.logError(new Exception(throwable.getMessage()));
    }

    /**
     * Clicking Dismiss on an error snackbar closes the tracked snackbar.
     */
    private void onSnackbarDismiss(View view) {
        dismissSnackbar();
    }

    /**
     * The custom action of showSnackbarWithAction also just closes the snackbar and runs nothing
     * else.
     */
    private void onSnackbarAction(View view) {
        dismissSnackbar();
    }

    private void handleDeeplinkEvent(Object object) throws Exception {
        // Other object types on the secondary bus are ignored.
        if (object instanceof DeeplinkEvent) {
            openDeeplink(((DeeplinkEvent) object).getDeeplink());
        }
    }

    /**
     * Error consumer for the deeplink bus, with the same message-only logging as
     * reportLogoutError.
     */
    public static void reportDeeplinkError(final Throwable throwable) throws Exception {
        FileUtils.logError(new Exception(throwable.getMessage()));
    }

    private void handleActionEvent(Object object) throws Exception {
        // Dispatches on the event's class, and only the first matching branch runs. An unknown
        // type is only logged at verbose level.
        if (object instanceof ErrorMessageEvent) {
            this.onError(((ErrorMessageEvent) object).getMessage());
        } else if (object instanceof ApiErrorEvent) {
            ApiErrorEvent event = (ApiErrorEvent) object;
            // Passes the error's bundle, tag and code to handleBundleAction, which is empty here
            // and left for screens to override.
            this.handleBundleAction(event.getBundle(), event.getTag(), event.getErrorCode());
        } else if (object instanceof ToastEvent) {
            // The toast text is the event's message followed by the string of its resource code.
            // For example, message "Saved " with a code whose string is "done" gives "Saved done".
            // With neither, an empty toast is shown.
            StringBuilder message = new StringBuilder();
            ToastEvent event = (ToastEvent) object;
            if (ViewUtils.isNonEmpty(event.getMessage()))
                message.append(event.getMessage());
            if (event.getCode() != null)
                message.append(getString(event.getCode()));
            showToast(message.toString());
        } else if (object instanceof BaseViewModel.Events.UiEvent.LogoutEvent) {
            // Opens the login screen and finishes this one.
            this.redirectToLogin();
        } else if (object instanceof ClearDataEvent) {
            // Clears all of this app's posted notifications.
            this.clearNotifications();
        } else if (object instanceof ResetSessionEvent) {
            this.resetApplication();
        } else if (object instanceof LoadingEvent) {
            // A LoadingEvent with loading true shows the progress dialog, replacing any open one.
            // With loading false, it hides the dialog.
            if (((LoadingEvent) object).getLoading()) {
                this.showProgress2();
            } else {
                this.hideProgress();
            }
        } else if (object instanceof FeeSettingsEvent) {
            // onLoadingStarted runs just before onFeeSettingsLoaded. Both are empty here, so a
            // subclass that overrides them sees the start call, then the data.
            this.onLoadingStarted();
            this.onFeeSettingsLoaded(((FeeSettingsEvent) object).getFeeSettingsModel());
        } else if (object instanceof FeeSettingsErrorEvent) {
            this.onEmptyAction();
        } else if (object instanceof LeadCreatedEvent) {
            CreateLeadResponse leadResponse = ((LeadCreatedEvent) object).getLeadResponse();
            // A null response is skipped, and openLeadLink then checks the response's data and
            // link itself.
            if (leadResponse != null)
                this.openLeadLink(leadResponse);
        } else if (object instanceof OrgDetailsEvent) {
            // Same hook that the presenter callback onOrgDetailsUpdated reaches.
            this.onSessionRefresh();
        } else if (object instanceof BlockedPackagesEvent) {
            // Stored as JSON in shared preferences by saveBlockedPackages.
            this.saveBlockedPackages(((BlockedPackagesEvent) object).getBlockedPackages());
        } else if (object instanceof TitleEvent) {
            this.showMessage(((TitleEvent) object).getTitle());
        } else if (object instanceof SocketEvent) {
            // handleSocketEvent only logs here. Screens override it to act on socket events.
            this.handleSocketEvent(((SocketEvent) object).getGlobalSocketEvent());
        } else if (object instanceof CmsBlockedPackagesEvent) {
            this.saveBlockedCmsPackages(((CmsBlockedPackagesEvent) object).getCmsBlockedPackages());
        } else if (object instanceof ConflictErrorEvent) {
            // A conflict error sends the user to login, passing the message along for display
            // there.
            this.redirectToLoginWithMessage(((ConflictErrorEvent) object).getMessage());
        } else {
            Log.v("WARNING:", "Unrecognised Action Received in BaseActivity");
        }
    }

    public static void reportActionError(final Throwable throwable) throws Exception {
        FileUtils.logError(new Exception(throwable.getMessage()));
    }

    public final void subscribeDeeplinkEvents() {
        // Subscribes to the application's secondary bus and replaces the field each time. onPause
        // disposes it, so during the normal lifecycle one subscription is live while the screen is
        // resumed.
        deeplinkSubscription = ((ValmeraApplication) getApplicationContext()).getSecondaryBus()
                .toObservable()
                .subscribe(object -> {
                    this.handleDeeplinkEvent(object);
                }, throwable -> {
                    reportDeeplinkError(throwable);
                });
    }

    public final void subscribeActionEvents() {
        // Subscribes to the application's chat bus for UI events from view models, with the same
        // replace-on-resume, dispose-on-pause cycle as the deeplink subscription.
        actionSubscription = ((ValmeraApplication) getApplicationContext()).getChatBus()
                .toObservable()
                .subscribe(object -> {
                    this.handleActionEvent(object);
                }, throwable -> {
                    reportActionError(throwable);
                });
    }

    public final boolean hasMissingPermissions(ArrayList<AppPermission> permissionList) {
        // Returns true as soon as one listed permission has no rationale to show, as happens after
        // the user chose not to be asked again. An empty list returns false. For example, [CAMERA]
        // after such a refusal gives true.
        if (permissionList.size() > 0) {
            for (AppPermission permission : permissionList) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public final JsonObject buildDeeplinkBody(DeeplinkModel deeplinkModel) {

        // Builds a body shaped as {"deeplink":{"screen":…,"paramOne":…,…,"paramTracking":…}}. A
        // getter that returns null becomes a JSON null through addProperty.
        JsonObject deeplinkBody = new JsonObject();
        deeplinkBody.addProperty("screen", deeplinkModel.getScreen());
        deeplinkBody.addProperty("paramOne", deeplinkModel.getParamOne());
        deeplinkBody.addProperty("paramTwo", deeplinkModel.getParamTwo());
        deeplinkBody.addProperty("paramThree", deeplinkModel.getParamThree());
        deeplinkBody.addProperty("paramFour", deeplinkModel.getParamFour());
        deeplinkBody.addProperty("paramTracking", deeplinkModel.getParamTracking());

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("deeplink", deeplinkBody);

        return jsonObject;
    }

    public final void openDeeplink(final DeeplinkModel deeplinkModel) {

        // The deeplink is reported on the io scheduler and observed on the ui one. Both callbacks
        // are empty, so the result and any error are ignored, and navigation below does not wait
        // for the call.
        deeplinkApiSubscription = dataManager.sendDeeplink(dataManager.getSessionToken(), buildDeeplinkBody(deeplinkModel))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe((Consumer<BaseResponseModel>) response -> {
                }, (Consumer<Throwable>) throwable -> {
                });
        // Then the link's screen opens, handed the link's params as the extras the answer sheet
        // upload reads (the test's details and the files' count).
        Bundle extras = new Bundle();
        extras.putString("TEST_DETAILS", deeplinkModel.getParamOne());
        extras.putString("FILES_COUNT", deeplinkModel.getParamTwo());
        utilities.DeeplinkNavigator.navigate(this, deeplinkModel, extras);
    }

    public static boolean isBstSharedFolderPresent() {
        // Checked only below SDK 30. On 30 and later it returns false without touching the file
        // system.
        return Build.VERSION.SDK_INT < 30 && new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder").exists();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isPermissionGranted(String permission) {
        // On Tiramisu and later, a storage permission counts as granted only when all three media
        // permissions are granted. This path leaves the stored request map unchanged.
        if (AndroidVersion.INSTANCE.isAtLeastTiramisu() && (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))) {
            return (ContextCompat.checkSelfPermission(ValmeraApplication.appContext, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ValmeraApplication.appContext, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ValmeraApplication.appContext, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED);
        } else {
            // On R and later, WRITE is checked as READ, and READ is then also the key removed from
            // the stored map below.
            if (AndroidVersion.INSTANCE.isAtLeastR() && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            boolean isGranted = ContextCompat.checkSelfPermission(ValmeraApplication.appContext, permission) == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
                // Removing a granted permission clears its refusal entry from
                // createPermissionAction. Without this, an earlier refusal could still send the
                // user to the settings screen later.
                Map<String, Boolean> permissionMap = dataManager.getPermissionRequestMap();
                if (permissionMap != null) {
                    permissionMap.remove(permission);
                    dataManager.savePermissionRequestMap(permissionMap);
                }
            }
            return isGranted;
        }
    }

    @Override
    public boolean isOnline() {
        return NetworkUtils.isNetworkAvailable(getApplicationContext());
    }

    @Override
    public Context getContext2() {
        return getApplicationContext();
    }

    public void showLoadingDialog() {
        // Cancelling first means only one loading dialog is ever tracked. The new dialog comes
        // from FileUtils.createLoadingDialog.
        dismissLoadingDialog();
        loadingDialog = FileUtils.createLoadingDialog(this);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    public Application getApplicationInstance() {
        return getApplication();
    }

    public String getStoredString() {
        return dataManager.getStoredString();
    }

    public void setParentView2(ViewGroup viewGroup) {
        this.parentView = viewGroup;
    }

    public void disableTouch2() {
        // Touch is toggled on parentView through ImageLoader. Before parentView is set, the call
        // is only logged.
        if (parentView != null) ImageLoader.setTouchEnabled(parentView, false);
        else
            AppLogger.log(BaseActivity.class.getSimpleName(), "call setParentView() before using enable/disableTouch() methods");
    }

    public void enableTouch() {
        if (parentView != null) ImageLoader.setTouchEnabled(parentView, true);
        else
            AppLogger.log(BaseActivity.class.getSimpleName(), "call setParentView() before using enable/disableTouch() methods");
    }

    @Override
    public void showProgress2() {//Opens Progress Dialog
        // Hides any open progress dialog before creating the next one, so progressDialog always
        // refers to the latest one.
        hideProgress();
        progressDialog = FileUtils.createProgressDialog(this);
    }

    @Override
    public void hideProgress() { //DISMISS PROGRESS DIALOG
        // Only cancels a showing dialog and keeps the field, so isProgressShowing stays accurate
        // afterwards.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void hideKeyboard() {
        // The keyboard needs the focused view's window token. When nothing has focus, nothing
        // happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not directly made by the user, so the system may
            // decline to show the keyboard.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void redirectToLogin() {
        startActivity(LoginLandingActivity.LoginIntents.loginIntent(this));
        // Finishing removes this screen, so pressing back from login does not return to it.
        finish();
    }

    public void redirectToLoginWithMessage(String message) {
        Intent intent = LoginLandingActivity.LoginIntents.loginIntent(this);
        // The message is added under PARAM_SNACK_BAR only when it is non-null and non-empty.
        if (message != null && !message.isEmpty()) {
            intent.putExtra("PARAM_SNACK_BAR", message);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void clearNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted. A null manager is skipped.
            notificationManager.cancelAll();
        }
    }

    @Override
    public void resetApplication() {
        ((ValmeraApplication) getApplication()).resumeDownloads();
    }

    public BasePresenter<mvp.BaseMvpView> getBasePresenter() {
        return basePresenter;
    }

    public ActivityComponent getActivityComponent() {
        return this.activityComponent;
    }

    @Override
    public void showErrorRes(int res) {
        // Resolves the string resource and shows it through onError as a snackbar with a dismiss
        // button.
        this.onError(getString(res));
    }

    public void showErrorResWithFlag(int res, boolean isAction) {
        // isAction decides whether the error snackbar gets a Dismiss button.
        this.showErrorSnackbar(getString(res), isAction);
    }

    @Override
    public void showMessage(String message) {
        // Shown through FileUtils, anchored on the content view. It is not stored in the snackbar
        // field, so dismissSnackbar does not affect it.
        FileUtils.showSnackbar(this, findViewById(android.R.id.content), message);
    }

    public void showMessage(int res) {
        this.showMessageRes(res);
    }

    public void showToastMessage(int res) {
        this.showToastRes(res);
    }

    public void showAlertMessage(int res, boolean cancelable) {
        // The OK button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this).setMessage(res).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showProgress() {
        this.showProgress2();
    }

    @Override
    public void showMessageRes(int res) {
        this.showMessage(getString(res));
    }

    @Override
    public void onError(String errorMsg) {
        // A null message falls back to api_default_error. Both cases give an indefinite snackbar
        // with a Dismiss button.
        if (errorMsg != null)
            this.showErrorSnackbar(errorMsg, true);
        else
            this.showErrorSnackbar(getString(R.string.api_default_error), true);
    }

    @Override
    public void showToast(String message) {
        FileUtils.showToast(this, message);
    }

    @Override
    public void showToastRes(int res) {
        this.showToast(getString(res));
    }

    @Override
    public void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel) {
        //dummy to be overridden
    }

    @Override
    public void openLeadLink(CreateLeadResponse leadResponse) {
        // A link is opened only when the response has data and a non-empty lead_link. It opens in
        // whichever app handles ACTION_VIEW for that URI. Otherwise a toast reports an invalid
        // link.
        if (leadResponse.getData() != null && !TextUtils.isEmpty(leadResponse.getData().getLead_link())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(leadResponse.getData().getLead_link()));
            startActivity(intent);
        } else {
            showToastRes(R.string.invalid_lead_link);
        }
    }

    @Override
    public void onEmptyAction() {
        //dummy to be overridden
    }

    @Override
    public void onLoadingStarted() {
        //dummy to be overridden
    }

    @Override
    public void onSessionRefresh() {
        //dummy to be overridden
    }

    // The MVP view (mvp.BaseMvpView) that the presenters of the screens drive.
    @Override
    public Context getViewContext() {
        // Returns the activity itself, while getContext2 returns the application context.
        // Presenters use this one for UI work that needs a screen.
        return this;
    }

    @Override
    public int getOrganizationId() {
        // The organisation id comes from dataManager's stored value.
        return dataManager.getOrgId();
    }

    @Override
    public void showLoading() {
        // The presenter's loading calls share progressDialog with LoadingEvent and showProgress.
        showProgress2();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showToast(int resId) {
        showToastRes(resId);
    }

    @Override
    public void showError(int resId) {
        showErrorRes(resId);
    }

    @Override
    public void showErrorMessage(String message) {
        onError(message);
    }

    @Override
    public void showRetryView(Bundle extras, String apiName, String errorType) {
        // The extras, API name and error type are ignored, and the default error is shown instead.
        showErrorRes(R.string.api_default_error);
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onSavedLoginsCleared() {
    }

    @Override
    public void onOrgDetailsUpdated() {
        // Routes to the same hook as an OrgDetailsEvent from the action bus.
        onSessionRefresh();
    }

    @Override
    public void onTaxSettingsFetched() {
    }

    @Override
    public void onTaxSettingsError() {
    }

    @Override
    public void onFeeSettingsFetched(FeeSettingsModel feeSettingsModel) {
        // Presenter results go to the same hooks as the matching bus events, so a screen overrides
        // one method for both paths.
        onFeeSettingsLoaded(feeSettingsModel);
    }

    @Override
    public void onLeadCreated(CreateLeadResponse createLeadResponse) {
        // Goes through the same link checks as a LeadCreatedEvent.
        openLeadLink(createLeadResponse);
    }

    @Override
    public void handleBundleAction(Bundle bundle, String tag, String errorCode) {
        //dummy to be overridden
    }

    @Override
    public Integer getEnvironmentId() {
        // The environment id reported to presenters is the app's version code.
        return AppInfo.INSTANCE.getVersionCode();
    }

    public boolean isAdbEnabled() {
        // Reads Global.ADB_ENABLED through Secure.getInt, which gives 0 when the setting is
        // missing, and compares it with the YES value.
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == AppConstants.YesNo.YES.getValue();
    }

    public boolean isDeviceCompromised() {
        // For the build flavor named by this string, all checks are skipped and false is returned.
        if (AppInfo.INSTANCE.getFlavorName().equals("gszus")) {

            return false;
        } else
            return isEmulator(this) || isRooted(this) || isBstSharedFolderPresent();
    }


    public void showCastDialog() {
        // Built once. It cannot be cancelled, so only its button closes it, and that button
        // finishes the screen.
        if (castDialog == null) {
            castDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.label_cast_dialog)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .create();
        }

        // The isShowing check avoids showing the same dialog twice.
        if (!castDialog.isShowing())
            castDialog.show();
    }

    public void dismissCastDialog() {
        if (castDialog != null && castDialog.isShowing()) {
            castDialog.dismiss();
        }
    }

    public void showContentDialog() {

        if (contentDialog == null) {
            contentDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.label_content_dialog)
                    .setPositiveButton(R.string.go_to_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // Opens developer settings and finishes the screen. If no activity
                                // handles that intent, a toast is shown and the screen stays open.
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                                finish();
                            } catch (ActivityNotFoundException e) {
                                showToastRes(R.string.goto_dev_settings_turn_debugging_off);
                                e.printStackTrace();
                            }
                        }
                    })
                    .create();
        }

        if (!contentDialog.isShowing())
            contentDialog.show();
    }

    public void dismissContentDialog() {
        if (contentDialog != null && contentDialog.isShowing()) {
            contentDialog.dismiss();
        }
    }

    public void saveBlockedPackages(ArrayList<String> blockedPackages) {
        // Both package lists live in the "blocked_packages" preferences file under different keys,
        // so saving one does not overwrite the other. The list is stored as a JSON array such as
        // ["a.b","c.d"], and apply writes it in the background.
        SharedPreferences sharedPreferences = getSharedPreferences("blocked_packages", MODE_PRIVATE);
        Gson gson = new Gson();
        String bPackages = gson.toJson(blockedPackages);
        sharedPreferences.edit().putString("packages", bPackages).apply();
    }

    public void saveBlockedCmsPackages(ArrayList<String> cmsBlockedPackages) {
        // Same file as saveBlockedPackages, under the "cmsPackages" key.
        SharedPreferences sharedPreferences = getSharedPreferences("blocked_packages", MODE_PRIVATE);
        Gson gson = new Gson();
        String bPackages = gson.toJson(cmsBlockedPackages);
        sharedPreferences.edit().putString("cmsPackages", bPackages).apply();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(PermissionUseCase permissionRequest) {

        String rationale = getString(R.string.enable_permissions);
        ArrayList<Permissions> permissionInfoList = new ArrayList<>();

        // Dialog rows are built only for permissions that are not yet granted. Each storage,
        // contacts or SMS permission gets a row under one shared enum, and permissions without a
        // case get no row.
        for (AppPermission permission : permissionRequest.getPermissions()) {
            if (isPermissionGranted(permission.toString()))
                continue;

            switch (permission) {

                case CAMERA:
                    permissionInfoList.add(new Permissions(AppPermission.CAMERA, getString(R.string.camera_permission), getString(R.string.camera_permission_text), R.drawable.ic_camera_perm));
                    break;

                case WRITE_EXTERNAL_STORAGE:
                case READ_EXTERNAL_STORAGE:
                    permissionInfoList.add(new Permissions(AppPermission.READ_EXTERNAL_STORAGE, getString(R.string.storage_permission), getString(R.string.storage_permission_text), R.drawable.ic_storage_perm));
                    break;
                case WRITE_CONTACTS:
                case READ_CONTACTS:
                    permissionInfoList.add(new Permissions(AppPermission.WRITE_CONTACTS, getString(R.string.contact_permission), getString(R.string.contact_permission_main_text), R.drawable.ic_contact_perm));
                    break;
                case RECEIVE_SMS:
                case SEND_SMS:
                    permissionInfoList.add(new Permissions(AppPermission.SEND_SMS, getString(R.string.sms_permission), getString(R.string.sms_permission_text), R.drawable.ic_message_perm));
                    break;
                case RECORD_AUDIO:
                    permissionInfoList.add(new Permissions(AppPermission.RECORD_AUDIO, getString(R.string.microphone_permission), getString(R.string.microphone_permission_text), R.drawable.ic_mic_perm));
                    break;
            }


        }

        // The order of these two steps matters. The R step turns WRITE into READ, and the Tiramisu
        // step then expands it. For example, on API 33 [CAMERA, WRITE_EXTERNAL_STORAGE] becomes
        // [CAMERA, READ_EXTERNAL_STORAGE], then [CAMERA, READ_MEDIA_AUDIO, READ_MEDIA_IMAGES,
        // READ_MEDIA_VIDEO].
        if (AndroidVersion.INSTANCE.isAtLeastR() && permissionRequest.getPermissions().contains(AppPermission.WRITE_EXTERNAL_STORAGE)) {
            permissionRequest.getPermissions().remove(AppPermission.WRITE_EXTERNAL_STORAGE);
            if (!permissionRequest.getPermissions().contains(AppPermission.READ_EXTERNAL_STORAGE))
                permissionRequest.getPermissions().add(AppPermission.READ_EXTERNAL_STORAGE);
        }
        if (AndroidVersion.INSTANCE.isAtLeastTiramisu() && permissionRequest.getPermissions().contains(AppPermission.READ_EXTERNAL_STORAGE)) {
            permissionRequest.getPermissions().remove(AppPermission.READ_EXTERNAL_STORAGE);
            permissionRequest.getPermissions().add(AppPermission.READ_MEDIA_AUDIO);
            permissionRequest.getPermissions().add(AppPermission.READ_MEDIA_IMAGES);
            permissionRequest.getPermissions().add(AppPermission.READ_MEDIA_VIDEO);
        }

        PermissionRationaleDialog dialog = new PermissionRationaleDialog(this, rationale, permissionInfoList, new PermissionRationaleDialog.Listener() {
            @Override
            public void onGrant() {
                // The array is built when the user grants, from the list as adjusted above, so the
                // system is asked for the version-mapped permissions.
                AppPermission[] permissionArray = new AppPermission[permissionRequest.getPermissions().size()];
                permissionArray = permissionRequest.getPermissions().toArray(permissionArray);
                PermissionManager.getInstance().request(permissionArray)
                        .onComplete((granted, denied, permanentlyDenied, forever) -> {
                            applyResult(permissionRequest, granted, denied, permanentlyDenied, forever);
                        })
                        .start(BaseActivity.this);
            }

            private void applyResult(PermissionUseCase permissionRequest, ArrayList<AppPermission> granted, ArrayList<AppPermission> denied, ArrayList<AppPermission> permanentlyDenied, ArrayList<AppPermission> forever) {

                // createPermissionActionFor updates the stored refusal map and picks the result
                // type by request code before the lists are filled in.
                PermissionUseCase permissionGrantResult = createPermissionActionFor(BaseActivity.this, permissionRequest.getRequestCode(), granted, denied, permanentlyDenied, forever);

                permissionGrantResult.setGrantedPermissions(granted);
                permissionGrantResult.setDeniedPermissions(denied);
                permissionGrantResult.setPermanentlyDenied(permanentlyDenied);
                // The missing flag is true when any permanently denied permission has no rationale
                // left to show.
                permissionGrantResult.setHasMissingPermissions(checkMissingPermissions(BaseActivity.this, permanentlyDenied));
                // All permissions count as granted when the granted list is as long as the full
                // list. For example, 4 requested and 3 granted gives false.
                permissionGrantResult.setAllGranted(forever.size() == granted.size());

                handlePermissionResult(permissionGrantResult);
            }

            @Override
            public void onDeny() {
                // Declining the rationale dialog skips the system request entirely. The result
                // keeps the request's permissions with allGranted false, and the stored map is
                // left unchanged.
                PermissionUseCase permissionGrantResult = new PermissionUseCase.DefaultPermissionRequest(permissionRequest.getRequestCode(), permissionRequest.getPermissions());
                permissionGrantResult.setAllGranted(false);
                handlePermissionResult(permissionGrantResult);
            }


        }, permissionDialogCancelable);

        dialog.show();

    }

    @Deprecated
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionsLegacy(int requestCode, AppPermission... permisions) {

        // Unlike requestPermissions, this version reports through onPermissionsRequested2 and
        // onPermissionsResult rather than a PermissionUseCase, and it does not count refusals in
        // the stored map.
        String rationale = getString(R.string.enable_permissions);
        ArrayList<Permissions> permissionInfoList = new ArrayList<>();

        for (AppPermission permission : permisions) {
            if (isPermissionGranted(permission.toString()))
                continue;

            switch (permission) {

                case CAMERA:
                    permissionInfoList.add(new Permissions(AppPermission.CAMERA, getString(R.string.camera_permission), getString(R.string.camera_permission_text), R.drawable.ic_camera_perm));
                    break;

                case WRITE_EXTERNAL_STORAGE:
                case READ_EXTERNAL_STORAGE:
                    permissionInfoList.add(new Permissions(AppPermission.READ_EXTERNAL_STORAGE, getString(R.string.storage_permission), getString(R.string.storage_permission_text), R.drawable.ic_storage_perm));
                    break;
                case WRITE_CONTACTS:
                case READ_CONTACTS:
                    permissionInfoList.add(new Permissions(AppPermission.WRITE_CONTACTS, getString(R.string.contact_permission), getString(R.string.contact_permission_main_text), R.drawable.ic_contact_perm));
                    break;
                case RECEIVE_SMS:
                case SEND_SMS:
                    permissionInfoList.add(new Permissions(AppPermission.SEND_SMS, getString(R.string.sms_permission), getString(R.string.sms_permission_text), R.drawable.ic_message_perm));
                    break;
                case RECORD_AUDIO:
                    permissionInfoList.add(new Permissions(AppPermission.RECORD_AUDIO, getString(R.string.microphone_permission), getString(R.string.microphone_permission_text), R.drawable.ic_mic_perm));
                    break;
            }


        }

        List<AppPermission> permissionList = new ArrayList<>(Arrays.asList(permisions));

        // Unlike requestPermissions, this works on a copy. The contains check keeps READ from
        // being added twice when both WRITE and READ were passed on R or later.
        if (AndroidVersion.INSTANCE.isAtLeastR() && permissionList.contains(AppPermission.WRITE_EXTERNAL_STORAGE)) {
            permissionList.remove(AppPermission.WRITE_EXTERNAL_STORAGE);
            if (!permissionList.contains(AppPermission.READ_EXTERNAL_STORAGE))
                permissionList.add(AppPermission.READ_EXTERNAL_STORAGE);
        }
        if (AndroidVersion.INSTANCE.isAtLeastTiramisu() && permissionList.contains(AppPermission.READ_EXTERNAL_STORAGE)) {
            permissionList.remove(AppPermission.READ_EXTERNAL_STORAGE);
            permissionList.add(AppPermission.READ_MEDIA_AUDIO);
            permissionList.add(AppPermission.READ_MEDIA_IMAGES);
            permissionList.add(AppPermission.READ_MEDIA_VIDEO);
        }

        PermissionRationaleDialog dialog = new PermissionRationaleDialog(this, rationale, permissionInfoList, new PermissionRationaleDialog.Listener() {
            @Override
            public void onGrant() {
                AppPermission[] permissionArray = new AppPermission[permissionList.size()];
                permissionArray = permissionList.toArray(permissionArray);
                PermissionManager.getInstance().request(permissionArray)
                        .onComplete((granted, denied, neverAskAgan, forever) -> {
                            applyResult(granted, denied, neverAskAgan, forever);
                        })
                        .start(BaseActivity.this);
            }

            private void applyResult(ArrayList<AppPermission> granted, ArrayList<AppPermission> denied, ArrayList<AppPermission> neverAskAgan, ArrayList<AppPermission> forever) {
                // onPermissionsRequested2 runs before onPermissionsResult. Its flag is true only
                // when every requested permission was granted.
                onPermissionsRequested2(requestCode, granted.size() == forever.size());
                onPermissionsResult(requestCode, granted, denied, neverAskAgan, forever);
            }

            @Override
            public void onDeny() {
                // Declining the dialog reports only onPermissionsRequested2 with false.
                // onPermissionsResult is not called.
                onPermissionsRequested2(requestCode, false);
            }

        }, permissionDialogCancelable);

        dialog.show();

    }

    public final PermissionUseCase createPermissionAction(int requestCode, ArrayList<AppPermission> grantedPermissions, ArrayList<AppPermission> deniedPermissions, ArrayList<AppPermission> permanentlyDenied, ArrayList<AppPermission> allPermissions) {

        // The stored map is keyed by permission name. A missing map starts as an empty one.
        Map<String, Boolean> permissionMap = dataManager.getPermissionRequestMap();
        if (permissionMap == null) permissionMap = new HashMap<>();

        for (AppPermission permission : grantedPermissions) {
            // Granted permissions lose their refusal entry.
            permissionMap.remove(permission.toString());
        }

        // A first permanent denial stores false, and any later one stores true. For example,
        // CAMERA permanently denied twice goes from false to true, and only a true value lets
        // handlePermissionResult open settings.
        for (AppPermission permission : permanentlyDenied) {
            if (!permissionMap.containsKey(permission.toString()))
                permissionMap.put(permission.toString(), false);
            else
                permissionMap.put(permission.toString(), true);
        }

        dataManager.savePermissionRequestMap(permissionMap);
        // Each request code maps to its own PermissionUseCase subtype. 1021 through 1024 share
        // one type, and any unlisted code falls back to DefaultPermissionRequest, so a new code
        // must be added here to get its own behaviour.
        switch (requestCode) {
            case 1001:
                return new PermissionUseCase.Request1001(requestCode, allPermissions);
            case 1002:
                return new PermissionUseCase.Request1002(requestCode, allPermissions);
            case 1003:
                return new PermissionUseCase.Request1003(requestCode, allPermissions);
            case 1005:
                return new PermissionUseCase.Request1005(requestCode, allPermissions);
            case 1006:
                return new PermissionUseCase.Request1006(requestCode, allPermissions);
            case 1007:
                return new PermissionUseCase.Request1007(requestCode, allPermissions);
            case 1014:
                return new PermissionUseCase.CameraStoragePermissionRequest(requestCode, allPermissions);
            case 1015:
                return new PermissionUseCase.StoragePermissionRequest(requestCode, allPermissions);
            case 1016:
                return new PermissionUseCase.MicrophonePermissionRequest(requestCode, allPermissions);
            case 1017:
                return new PermissionUseCase.PhotosRequest(requestCode, allPermissions);
            case 1018:
                return new PermissionUseCase.DocumentsRequest(requestCode, allPermissions);
            case 1019:
                return new PermissionUseCase.Request1019(requestCode, allPermissions);
            case 1020:
                return new PermissionUseCase.CameraRequest(requestCode, allPermissions);
            case 1021:
            case 1022:
            case 1023:
            case 1024:
                return new PermissionUseCase.Request1021(requestCode, allPermissions);
            case 1025:
                return new PermissionUseCase.Request1025(requestCode, allPermissions);
            case 1026:
                return new PermissionUseCase.Request1026(requestCode, allPermissions);
            case 1027:
                return new PermissionUseCase.Request1027(requestCode, allPermissions);
            case 1028:
                return new PermissionUseCase.StoragePermissionUseCase(requestCode, allPermissions);
            default:
                return new PermissionUseCase.DefaultPermissionRequest(requestCode, allPermissions);
        }
    }

    public void handlePermissionResult(PermissionUseCase permissionGrantResult) {
        // Whether settings may be shown is decided by the result's subtype. Settings open only if
        // some stored permission has been permanently denied more than once.
        if (permissionGrantResult.shouldShowSettings()) {
            Map<String, Boolean> permissionMap = dataManager.getPermissionRequestMap();
            if (permissionMap != null) {
                for (String key : permissionMap.keySet()) {
                    if (permissionMap.get(key)) {
                        // A "package" URI with this app's name opens its details page in system
                        // settings. The break makes sure that page opens only once.
                        this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null)));
                        break;
                    }
                }
            }
        }
    }

    public void onPermissionsResult(int requestCode, ArrayList<AppPermission> grantedPermissions, ArrayList<AppPermission> deniedPermissions, ArrayList<AppPermission> permanentlyDenied, ArrayList<AppPermission> allPermissions) {
        //dummy method to be overridden
    }

    public void onPermissionsRequested2(int requestCode, boolean allGranted) {
    }

    public void onPermissionsReset() {
        //to be overridden
    }

    public void handleSocketEvent(GlobalSocketEvent socketEventData) {
        // Only logs at verbose level here. Screens override it to handle socket events.
        Log.v("GSE", "received");
    }

    @Override
    public void attachBaseContext(Context newBase) {
        LocalePreferences localePreferences = new LocalePreferences(newBase);
        String lang = localePreferences.getLanguage();
        String country = localePreferences.getCountry();
        // Applied before super.attachBaseContext so the stored language and country are in place
        // before the activity's resources are first created.
        applyOverrideConfiguration(LocaleConfigHelper.INSTANCE.createConfiguration(lang, country));
        super.attachBaseContext(newBase);
    }

    public void onDownloadComplete(Long downloadId, int status, String path, Uri resultUri) {
        //dummy method to be overriden
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A saved state without this key reads as false.
            permissionDialogCancelable = savedInstanceState.getBoolean("IS_PERMISSION_DIALOG_CANCELABLE");
        }
        // Injection happens right after super.onCreate. dataManager, schedulerProvider and
        // vmFactory are null before this point.
        activityComponent = DaggerActivityComponent.builder()
                .activityModule(new ActivityModule(this))
                .appComponent(((ValmeraApplication) getApplication()).getTracingComponent())
                .build();

        // Fills every @Inject field of this activity from the component built just above.
        activityComponent.inject(this);
        // The adapter is built on the support fragment manager, and a tabbed screen later adds its
        // pages to it.
        pagerAdapter = new BatchDetailsPagerAdapter(getSupportFragmentManager());
        Window window = this.getWindow();
        // The status bar colour set below takes effect only while the window draws system bar
        // backgrounds and the status bar is not translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        setParentView2((ViewGroup) getContentView2());

        // The primary bus carries logout events. This subscription is disposed only in onDestroy,
        // so it also reacts while the screen is paused.
        logoutSubscription = ((ValmeraApplication) getApplicationContext()).getPrimaryBus()
                .toObservable()
                .subscribe(object -> {
                    this.handleLogoutEvent(object);
                }, throwable -> {
                    BaseActivity.reportLogoutError(throwable);
                });
        // Shows a warning that cannot be cancelled, and its button finishes the screen. The check
        // runs in the onCreate of every screen built on this class.
        if (isDeviceCompromised()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.this_app_dont_work_on_emulator_rootes_device)
                    .setCancelable(false)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
        // The attestation observer is bound to this activity's lifecycle, so it stops once the
        // screen is destroyed.
        checkDeviceAttestation();
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a download id reads as -1 and is ignored.
                long id = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == -1) {
                    return;
                }
                // Looks up this download's row by its id.
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                if (cursor.moveToFirst()) {
                    int downloadStatus = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Status 8 takes the success path, which passes the local file path and URI.
                    // Any other status is reported as STATUS_FAILED with a null path and URI.
                    if (downloadStatus == 8) {
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        File file = null;
                        try {
                            // If the local URI cannot be parsed into a path, the exception is
                            // printed and onDownloadComplete is not called.
                            file = new File(Uri.parse(uriString).getPath());
                            BaseActivity.this.onDownloadComplete(id, downloadStatus, file.getAbsolutePath(), Uri.parse(uriString));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BaseActivity.this.onDownloadComplete(id, DownloadManager.STATUS_FAILED, null, null);
                    }
                } else {
                    // A download with no row is also reported as failed.
                    BaseActivity.this.onDownloadComplete(id, DownloadManager.STATUS_FAILED, null, null);
                }
            }
        };
        try {
            // Registration errors are printed and do not stop onCreate.
            registerReceiver(downloadReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Disposing here ends logout handling for this screen. The receiver is removed next, with
        // any exception printed.
        if (logoutSubscription != null && !logoutSubscription.isDisposed()) {
            logoutSubscription.dispose();
        }
        try {
            if (downloadReceiver != null)
                unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The deeplink, deeplink report and action subscriptions end here and are rebuilt in
        // onResume.
        if (deeplinkSubscription != null && !deeplinkSubscription.isDisposed()) {
            deeplinkSubscription.dispose();
        }

        if (deeplinkApiSubscription != null && !deeplinkApiSubscription.isDisposed()) {
            deeplinkApiSubscription.dispose();
        }

        if (actionSubscription != null && !actionSubscription.isDisposed()) {
            actionSubscription.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to PermissionManager, which both request methods started with
        // this activity.
        PermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both subscriptions are made again on each resume, after onPause disposed the previous
        // ones.
        subscribeDeeplinkEvents();
        subscribeActionEvents();
    }

    public void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    public void showErrorSnackbar(String errorMsg, boolean isButton) {

        dismissSnackbar();

        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or replaced by the next
        // one.
        snackbar = Snackbar.make(findViewById(android.R.id.content), errorMsg, Snackbar.LENGTH_INDEFINITE);

        if (isButton) {
            snackbar.setAction(R.string.dismiss, (View.OnClickListener) view -> onSnackbarDismiss(view));
        }

        snackbar.show();
    }

    public void showSnackbarWithAction(String errorMsg, String action) {

        dismissSnackbar();
        snackbar = Snackbar.make(findViewById(android.R.id.content), errorMsg, Snackbar.LENGTH_INDEFINITE);

        // The action label is the caller's text, and clicking it only closes the snackbar.
        snackbar.setAction(action, (View.OnClickListener) view -> onSnackbarAction(view));
        snackbar.show();
    }

    public void checkDeviceAttestation() {
        AttestationHelper.INSTANCE
                .getAttestationLiveData()
                .observe(this, new Observer<DeviceAttestationData>() {
                    @Override
                    public void onChanged(DeviceAttestationData deviceAttestationData) {
                        // A null value from the live data is ignored.
                        if (deviceAttestationData == null)
                            return;
                        // An EMULATOR or VERIFIED result clears the application's stored
                        // safetyNetResponse.
                        if (deviceAttestationData.getVerificationStatus() == AppConstants.VerificationStatus.EMULATOR.getValue() || deviceAttestationData.getVerificationStatus() == AppConstants.VerificationStatus.VERIFIED.getValue()) {
                            ValmeraApplication.getInstance().safetyNetResponse = null;
                        }
                        // An EMULATOR result also shows a dialog that cannot be cancelled, whose
                        // only button exits the app.
                        if (deviceAttestationData.getVerificationStatus() == AppConstants.VerificationStatus.EMULATOR.getValue()) {
                            new AlertDialog.Builder(BaseActivity.this)
                                    .setTitle(deviceAttestationData.getTitle())
                                    .setMessage(deviceAttestationData.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.exit, (di, i1) -> exitApp(di, i1))
                                    .create()
                                    .show();
                        }
                    }

                    private void exitApp(DialogInterface di, int i1) {
                        // The home screen is brought forward first, then the process is killed,
                        // with System.exit after killProcess.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
    }

    public BatchDetailsPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public Context getActivityContext() {
        return this;
    }

    public ArrayList<BottomTabs> getBottomTabsList() {
        return bottomTabs;
    }

    public void setBottomTabsList(ArrayList<BottomTabs> tabs) {
        this.bottomTabs = tabs;
    }

    /**
     * The position of the first tab that opens this screen (compared ignoring case), or null when
     * no tab does.
     */
    public Integer getTabPosition(String screen, ArrayList<BottomTabs> tabs) {
        // Returns the index of the first match. For example, tabs with screens ["home","Chats"]
        // and screen "chats" give 1.
        for (int i = 0; i < tabs.size(); i++) {
            if (screen.equalsIgnoreCase(tabs.get(i).getScreen())) {
                return i;
            }
        }
        return null;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.onTabSelectedListener = listener;
    }

    /** Reads the notification that opened the screen (handleNotification). */
    public void initNotification() {
        handleNotification();
    }

    public void handleNotification() {
        //dummy to be overridden
    }

    public void onSmsReminderNotification() {
        //dummy to be overridden
    }

    public void onFeesPaidOnlineNotification() {
        //dummy to be overridden
    }

    public void handleOfflinePayNotification() {
        //dummy to be overridden
    }

    public void handleParentAction() {
        //dummy to be overridden
    }

    /** The chats tab was opened: the message notifications shown are read, so they are cleared. */
    public void onChatsTabOpened() {
        clearNotifications();
    }

    /** Shows the action bar and expands the screen's app bar again, as when the screen opened. */
    public void resetAppBar() {
        if (getSupportActionBar() != null) getSupportActionBar().show();
        AppBarLayout appBarLayout = findAppBarLayout(parentView);
        if (appBarLayout != null) appBarLayout.setExpanded(true, true);
    }

    private AppBarLayout findAppBarLayout(View view) {
        // A depth-first search in child order that returns the first AppBarLayout found. A null
        // view or a tree without one gives null.
        if (view instanceof AppBarLayout) return (AppBarLayout) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AppBarLayout found = findAppBarLayout(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public void refreshFragments() {
        //dummy to be overridden
    }

    public void onFabClicked() {
        //dummy to be overridden
    }

    public void onEmptyStateAction() {
        //dummy to be overridden
    }

    public void onTimetableRefresh() {
        //dummy to be overridden
    }

    public void onProfileVisibilityChanged(boolean isEnable) {
        //dummy to be overridden
    }

    public void onNameUpdated(String name) {
        //dummy to be overridden
    }

    /** Whether the screen loads data of its own; a screen that only hosts a list that loads itself says no. */
    public boolean isPerformingApiWork() {
        // Defaults to true, and a screen overrides it to say no.
        return true;
    }

    /** The screen's view model, for a screen that has one. */
    public ViewModel viewModel() {
        return null;
    }

    /** The screen's root view binding, for a screen that has one. */
    public ViewBinding rootBinding() {
        return null;
    }

    /** The app's permissions for these Android permission names. */
    public AppPermission[] buildPermissionRequests(String... permissions) {
        // Each Android permission name is converted to the app's enum by PermissionUtils.
        return PermissionUtils.getPermissionEnums(permissions);
    }

    /** Shows the message of the string resource (a snackbar, shown long). */
    public void showMessageResLong(int res) {
        this.showMessage(getString(res));
    }

    /** The screen's name, for what it reports; none unless the screen gives one. */
    public String getScreenTitle() {
        return null;
    }
}
