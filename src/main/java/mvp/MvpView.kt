package mvp

import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel

/** A screen that shows a student's instalments (the payments listing, the profile's payments tab). */
interface MvpView : BasePresenter2 {
    fun onPaymentsLoaded(data: PaymentsResponseModel.Data.ResponseData?)
    fun onNoData()
}
