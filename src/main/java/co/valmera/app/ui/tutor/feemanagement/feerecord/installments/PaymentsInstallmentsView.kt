package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import co.valmera.app.data.model.payments.feerecord.FeeRecord
import mvp.BaseMvpView

/** The fee record's instalments screen as its presenter sees it. */
interface PaymentsInstallmentsView : BaseMvpView {
    /** The record (and the tax percent of fees, -1 when unknown) to show. */
    fun onFeeRecordLoaded(record: FeeRecord, taxRate: Float)
    fun onFeeRecordSaved(record: FeeRecord)
}
