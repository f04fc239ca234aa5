package common;

import android.content.Context;
import android.os.Bundle;

import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;

/**
 * What every screen can do for the shared flows (BaseActivity implements it): progress, messages
 * and errors, sending the user to login, clearing notifications, and the hooks for the results
 * of the base view model's calls (fee settings, lead link, org details, API errors).
 */
public interface BaseScreen {

    boolean isOnline();

    Context getContext2();

    void showProgress2();

    void hideProgress();

    void redirectToLogin();

    void clearNotifications();

    void resetApplication();

    void showErrorRes(int res);

    void showMessage(String message);

    void showMessageRes(int res);

    void onError(String errorMsg);

    void showToast(String message);

    void showToastRes(int res);

    void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel);

    void openLeadLink(CreateLeadResponse leadResponse);

    void onEmptyAction();

    void onLoadingStarted();

    void onSessionRefresh();

    void handleBundleAction(Bundle bundle, String tag, String errorCode);

    Integer getEnvironmentId();
}
