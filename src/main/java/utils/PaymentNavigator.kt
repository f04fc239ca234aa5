package utils

import android.content.Context
import android.content.Intent
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity

/** Opens the payment gateway's screen for an order, and what a payment-status sheet reports back. */
object PaymentNavigator {

    /** The gateway's screen for the order (amount in the smallest currency unit); its result carries PARAM_ID, the order. */
    @JvmStatic
    fun createIntent(context: Context, orderId: String, amount: Long): Intent =
        Intent(context, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", amount)
            .putExtra("PARAM_ID", orderId)
            .putExtra("PARAM_ID_LABEL", "orderId")

    interface PaymentCallback {
        fun onSuccess()
        fun onDismiss()
        fun onRetry()
    }
}
