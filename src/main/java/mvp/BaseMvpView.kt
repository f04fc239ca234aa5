/*
 * Lists what a presenter can ask of its screen: showing or hiding loading, toasts and errors by
 * string resource or by text, and a retry view with the failed call's extras, API name and error
 * type. It also covers the move to login or logout and the results of the shared org, tax, fee and
 * lead requests.
 */
package mvp

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel

/** The screen (MVP view) that a BasePresenter drives: what the shared presenter flows show. */
interface BaseMvpView {
    fun getViewContext(): Context?
    fun getOrganizationId(): Int
    fun showLoading()
    fun hideLoading()
    fun showToast(resId: Int)
    fun showError(resId: Int)
    fun showErrorMessage(message: String?)
    fun onError(message: String?)
    fun showRetryView(extras: Bundle?, apiName: String?, errorType: String?)
    fun redirectToLogin()
    fun onLogout()
    fun onSavedLoginsCleared()
    fun onOrgDetailsUpdated()
    fun onTaxSettingsFetched()
    fun onTaxSettingsError()
    fun onFeeSettingsFetched(feeSettingsModel: FeeSettingsModel)
    fun onLeadCreated(createLeadResponse: CreateLeadResponse)
}
