package mvp

import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel

/**
 * A screen that shows a student's instalments (the payments listing, the profile's payments tab),
 * or the screens a notification can open (the notification's landing screen picker); each screen
 * takes what it shows.
 */
interface MvpView : BaseMvpView {
    fun onPaymentsLoaded(data: PaymentsResponseModel.Data.ResponseData?) {}
    fun onNoData() {}
    fun showLandingScreens(response: LandingScreenResponseModel?) {}
}
