package recordpayment

import mvp.BasePresenter2

/** The record-payment screen as its presenter sees it. */
interface RecordPaymentView : BasePresenter2 {
    /** The tax is known: the fee's details can be shown. */
    fun onLoadingStarted()
    fun onPaymentRecorded(success: Boolean, sendInvoice: Boolean)
    fun onEmptyAction()
}
