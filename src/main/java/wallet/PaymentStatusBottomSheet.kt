/*
 * Bottom sheet that turns a payment status string into a message and one action button. Only the
 * SUCCESS and PENDING values are matched by name; any other string takes the failure branch.
 * Success and retry call the callback, then dismiss. Every dismissal, including back or swipe,
 * also reaches onDismiss, so a success click yields onSuccess followed by onDismiss.
 */
package wallet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import constants.AppConstants
import databinding.BottomSheetPaymentStatusBinding
import utils.PaymentNavigator

/**
 * Tells how a wallet top-up ended (constants.AppConstants.PaymentStatus): a success refreshes the
 * balance, a failure offers a retry, a pending order only closes.
 */
class PaymentStatusBottomSheet(
    private val status: String,
    private val callback: PaymentNavigator.PaymentCallback
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetPaymentStatusBinding.inflate(inflater, container, false)
        when (status) {
            AppConstants.PaymentStatus.SUCCESS.value -> {
                binding.tvPaymentStatus.setText(R.string.payment_status_success)
                binding.btnPaymentStatusAction.setText(R.string.done)
                binding.btnPaymentStatusAction.setOnClickListener {
                    callback.onSuccess()
                    dismiss()
                }
            }
            AppConstants.PaymentStatus.PENDING.value -> {
                binding.tvPaymentStatus.setText(R.string.payment_status_pending)
                binding.btnPaymentStatusAction.setText(R.string.ok)
                binding.btnPaymentStatusAction.setOnClickListener { dismiss() }
            }
            else -> {
                binding.tvPaymentStatus.setText(R.string.payment_status_failure)
                binding.btnPaymentStatusAction.setText(R.string.retry)
                binding.btnPaymentStatusAction.setOnClickListener {
                    callback.onRetry()
                    dismiss()
                }
            }
        }
        return binding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every way the sheet closes and comes after any onSuccess or onRetry from the
        // buttons.
        callback.onDismiss()
    }
}
