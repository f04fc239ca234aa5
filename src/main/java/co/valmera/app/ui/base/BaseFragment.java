package co.valmera.app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import di.ActivityComponent;
import mvp.BaseMvpView;

/**
 * The base of the app's fragments, hosted by a BaseActivity: it injects through the activity's
 * component, lays out the views once the view exists (setUpViews), remembers whether the tab's
 * data was loaded (a pager loads a tab when it is shown, loadData), and shows the presenters'
 * progress, messages and errors through the activity (the MVP view, mvp.BaseMvpView).
 * A message for a fragment that is no longer attached is dropped.
 */
public abstract class BaseFragment extends Fragment implements BaseMvpView {

    private boolean dataLoaded = false;
    private boolean tabVisible = false;
    /** The fragment's root view, as given to setupRootView. */
    public ViewGroup rootView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews(view);
    }

    /** Sets up the views of the created view (the root view). */
    public abstract void setUpViews(View view);

    /** Loads the fragment's data; called when its tab is shown. Nothing to load by default. */
    public void loadData() {
    }

    public boolean isTabVisible() {
        return tabVisible;
    }

    /** The fragment's tab is shown for the first time: its data is loaded. */
    public void onTabVisible() {
        tabVisible = true;
        loadData();
    }

    /** Loads the fragment's data again (a tab shown before its data was loaded). */
    public void onRetry() {
        loadData();
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    /** The answer to a permission request made for this fragment. */
    public void onPermissionResult(int requestCode, boolean permissionGranted) {
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public ActivityComponent getActivityComponent() {
        return getBaseActivity().getActivityComponent();
    }

    /** The component that injects fragments: the host activity's. */
    public ActivityComponent getFragmentComponent() {
        return getActivityComponent();
    }

    public void setupRootView(ViewGroup viewGroup) {
        this.rootView = viewGroup;
    }

    public void showToast(String message) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.showToast(message);
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public int getOrganizationId() {
        return getBaseActivity().dataManager.getOrgId();
    }

    @Override
    public void showLoading() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.showProgress2();
    }

    @Override
    public void hideLoading() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.hideProgress();
    }

    @Override
    public void showToast(int resId) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.showToastRes(resId);
    }

    @Override
    public void showError(int resId) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.showErrorRes(resId);
    }

    @Override
    public void showErrorMessage(String message) {
        onError(message);
    }

    @Override
    public void onError(String message) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.onError(message);
    }

    /** A failed call: the default error is shown; a fragment with a retry view overrides this. */
    @Override
    public void showRetryView(Bundle extras, String apiName, String errorType) {
        showError(R.string.api_default_error);
    }

    @Override
    public void redirectToLogin() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.redirectToLogin();
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onSavedLoginsCleared() {
    }

    @Override
    public void onOrgDetailsUpdated() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.onSessionRefresh();
    }

    @Override
    public void onTaxSettingsFetched() {
    }

    @Override
    public void onTaxSettingsError() {
    }

    @Override
    public void onFeeSettingsFetched(FeeSettingsModel feeSettingsModel) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.onFeeSettingsLoaded(feeSettingsModel);
    }

    @Override
    public void onLeadCreated(CreateLeadResponse createLeadResponse) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.openLeadLink(createLeadResponse);
    }
}
