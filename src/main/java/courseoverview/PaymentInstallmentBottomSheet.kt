/*
 * Shows an instalment alert in a bottom sheet and reports back through PaymentInstallmentListener:
 * Pay sends the alert's amount, and any other dismissal asks for a reset. The alert and listener
 * are plain fields set by newInstance and read when the view is created. The paid flag decides, in
 * onDismiss, which of the two callbacks applies.
 */
package courseoverview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import utils.CurrencyFormatter

/**
 * The instalment alert of a course bought through instalments: its heading, text and amount; Pay
 * pays the instalment, closing it resets the amount to the course's (PaymentInstallmentListener).
 */
class PaymentInstallmentBottomSheet : BottomSheetDialogFragment() {

    interface PaymentInstallmentListener {
        fun onInstallmentAmount(amount: Long)
        fun onInstallmentReset()
        fun setInstallmentSheetShown(isShown: Boolean)
    }

    private var alert: GetOverviewModel.InstallmentAlert? = null
    private var listener: PaymentInstallmentListener? = null
    private var paid = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_bottom_sheet_installment_alert, container, false)
        view.findViewById<TextView>(R.id.tv_installment_heading)!!.text = alert?.heading
        view.findViewById<TextView>(R.id.tv_installment_text)!!.text = alert?.subText
        val pay = view.findViewById<Button>(R.id.btn_installment_pay)!!
        val amount = alert?.amount
        // Without an amount the Pay button is hidden, so there is nothing to pay.
        pay.visibility = if (amount != null) View.VISIBLE else View.GONE
        // The amount is a Long divided as whole numbers, so 150000 shows as 1500.
        amount?.let { pay.text = getString(R.string.course_overview_pay_installment, CurrencyFormatter.getInstance().format((it / 100).toString())) }
        pay.setOnClickListener {
            // paid is set before dismiss so that onDismiss, which follows it, skips the reset.
            paid = true
            dismiss()
            amount?.let { listener?.onInstallmentAmount(it) }
        }
        listener?.setInstallmentSheetShown(true)
        return view
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        // Any dismissal without Pay, such as a swipe or the back button, reports
        // onInstallmentReset.
        if (!paid) listener?.onInstallmentReset()
    }

    companion object {
        @JvmStatic
        fun newInstance(alert: GetOverviewModel.InstallmentAlert, listener: PaymentInstallmentListener) =
            PaymentInstallmentBottomSheet().apply {
                this.alert = alert
                this.listener = listener
            }
    }
}
