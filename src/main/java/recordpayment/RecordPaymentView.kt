package recordpayment

import mvp.BaseMvpView

/** The record-payment screen as its presenter sees it. */
interface RecordPaymentView : BaseMvpView {
    /** The tax is known: the fee's details can be shown. */
    fun onLoadingStarted()
    fun onPaymentRecorded(success: Boolean, sendInvoice: Boolean)
    fun onEmptyAction()
}
