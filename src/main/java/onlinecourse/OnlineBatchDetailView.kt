/*
 * Declares what a course page's presenter can ask of it beyond BaseMvpView. That covers progress
 * and title, the batch tab order, and settings flags for bundles, instalment alerts and the
 * payment gateway. It also covers the checkout steps from cart and gateway payload to signed
 * payload, checkout start and completion.
 */
package onlinecourse

import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import mvp.BaseMvpView

/** A course's page (OnlineBatchDetailActivity), as its presenter drives it. */
interface OnlineBatchDetailView : BaseMvpView {
    /**
     * An overload by parameter type: BaseMvpView.showError takes a string resource id, and this
     * one takes the text itself.
     */
    fun showError(message: String)
    fun showProgressDialog()
    fun dismissProgressDialog()
    fun hideProgress()
    fun setToolbarTitle(title: String?)
    fun onBatchTabsFetched(batchTabsSettings: BatchTabsOrderSettings)
    fun onBatchTabsUpdated(batchTabsSettings: BatchTabsOrderSettings)
    fun setRecommendBundleEnabled(isEnabled: Boolean)
    fun setPaymentGatewayId(paymentId: Int?)
    fun setInstallmentAlertFlag(flag: Int?)
    fun setInstallmentAlertEnabled(isEnabled: Boolean)
    fun setRedemptionId(k: String?)
    fun setOrderDetails(orderId: String?, gatewayOrderId: String?, timeout: Int?)
    fun onCartCreated(cart: DataCart?)
    fun onGatewaysPayloadFetched(gatewaysPayloadResponse: GatewaysPayloadResponse)
    fun onSignedPayload(signedPayload: SignedPayloadData?)
    fun onCheckoutStarted(message: String?)
    fun onPaymentComplete()
    fun onCourseDeleted()
    fun reloadCourse()
    fun refreshOverviewFragment()
    fun isAssignmentsTabSelected(): Boolean
}
