package recharge

import co.valmera.app.data.model.base.UserBaseModel
import mvp.DetachablePresenter

/** The presenter of the SMS and live-hours recharge screen. */
interface MvpPresenter<V : SmsRechargeView> : DetachablePresenter<V> {
    /** Where the organisation cannot pay through the gateway, the recharge goes to help and support. */
    fun shouldRedirectToHelpAndSupport(): Boolean
    fun getCurrentUser(): UserBaseModel
    fun hasRechargePermission(): Boolean
    fun fetchSmsDetails()
    fun fetchLiveStreamDetails()
    /** Credits the count bought with the gateway's payment id; amount is what was paid. */
    fun rechargeSms(paymentId: String, amount: Long, count: Long)
    fun rechargeLiveStream(paymentId: String, amount: Long, count: Long)
}
