/*
 * These are the calls SmsRechargePresenter makes on the screen: loaded SMS details or live-stream
 * data, and a success after each recharge.
 */
package recharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel.SmsDetailsData
import mvp.BaseMvpView

/** The SMS and live-hours recharge screen. */
interface SmsRechargeView : BaseMvpView {
    fun showSmsDetails(smsDetails: SmsDetailsData?)
    fun showLiveStreamData(liveStreamData: LiveStreamResponseModel)
    fun showLiveRechargeSuccess()
    fun showSmsRechargeSuccess()
}
