package recharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel.SmsDetailsData
import mvp.BasePresenter2

/** The SMS and live-hours recharge screen. */
interface SmsRechargeView : BasePresenter2 {
    fun showSmsDetails(smsDetails: SmsDetailsData?)
    fun showLiveStreamData(liveStreamData: LiveStreamResponseModel)
    fun showLiveRechargeSuccess()
    fun showSmsRechargeSuccess()
}
