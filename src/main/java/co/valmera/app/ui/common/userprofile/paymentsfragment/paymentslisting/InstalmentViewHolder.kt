/*
 * Fills one instalment row from a FeeTransaction. The name, the formatted discounted amount, the
 * inactive label and the credit-pay strip come from the transaction itself. The date label, status
 * text, badge colour and shown date come from the status fixed when the holder was created.
 * formatDate turns the stored timestamp string into display text, and the click listener is set
 * again on each bind so a recycled row reports its current transaction.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction

import constants.AppConstants
import utils.CurrencyFormatter
import utils.DateUtils2
import helpers.ImageLoader

class InstalmentViewHolder(itemView: View, var status: Int, var listener: InstalmentAdapter.OnInstalmentClickListener?) : RecyclerView.ViewHolder(itemView) {
    @SuppressLint("SetTextI18n")
    fun bind(feeTransaction: FeeTransaction) {
        itemView.setOnClickListener { listener?.onInstalmentClick(feeTransaction) }
        // Views are looked up on every bind, and the !! makes a missing id in the row layout fail
        // here with a NullPointerException.
        val tvInstallmentName = itemView.findViewById<TextView>(R.id.tv_installment_name)!!
        val tvAmount = itemView.findViewById<TextView>(R.id.tv_amount)!!
        val tvDateLabel = itemView.findViewById<TextView>(R.id.tv_date_label)!!
        val tvAmountDate = itemView.findViewById<TextView>(R.id.tv_amount_date)!!
        val tvInstalmentStatus = itemView.findViewById<TextView>(R.id.tv_instalment_status)!!
        val llPayViaEzCredAvailable = itemView.findViewById<LinearLayout>(R.id.llPayViaEzCredAvailable)!!
        val tvInactiveLabel = itemView.findViewById<TextView>(R.id.tv_inactive_label)!!

        //set installment name
        tvInstallmentName.text = feeTransaction.transactionName

        //set amount
        tvAmount.text = CurrencyFormatter.getInstance().formatAmount(feeTransaction.discountedAmount.toString())

        //set inactive label
        if (feeTransaction.isActive == AppConstants.YesNo.YES.value) tvInactiveLabel.visibility = View.GONE
        else tvInactiveLabel.visibility = View.VISIBLE

        //show available for on credit pay if allowed
        if(feeTransaction.ezEMIActive == AppConstants.YesNo.YES.value){
            // The strip shows only for the YES constant; any other value hides it below, so a
            // recycled row never keeps a stale state.
            llPayViaEzCredAvailable.visibility = View.VISIBLE
        }else{
            llPayViaEzCredAvailable.visibility = View.GONE
        }

        // switch-case to manage instalment state (1 = unpaid, 2 = upcoming, 3 = paid)
        when(status) {
            // A holder's status never changes, so all rows of one adapter take the same branch. A
            // status outside 1 to 3 leaves the label, status text and date as the layout or an
            // earlier bind left them.
            1 -> {
                tvDateLabel.text = ValmeraApplication.appContext.getString(R.string.due_date)
                tvInstalmentStatus.text = ValmeraApplication.appContext.getString(R.string.unpaid)
                val ddd = tvInstalmentStatus.background
                ImageLoader.setDrawableColor(tvInstalmentStatus.background, Color.parseColor("#FF4058"))
                tvAmountDate.text = formatDate(itemView.context, feeTransaction.dueDate)
            }
            2 -> {
                tvDateLabel.text = ValmeraApplication.appContext.getString(R.string.due_date)
                tvInstalmentStatus.text = ValmeraApplication.appContext.getString(R.string.upcoming_caps)
                ImageLoader.setDrawableColor(tvInstalmentStatus.background, Color.parseColor("#F5A623"))
                tvAmountDate.text = formatDate(itemView.context, feeTransaction.dueDate)

            }
            // Paid rows show the receipt date instead of the due date, so a null receiptDate shows
            // an empty date.
            3 -> {
                tvDateLabel.text = ValmeraApplication.appContext.getString(R.string.receipt_date)
                tvInstalmentStatus.text = ValmeraApplication.appContext.getString(R.string.paid_caps)
                ImageLoader.setDrawableColor(tvInstalmentStatus.background, Color.parseColor("#34C176"))
                tvAmountDate.text = formatDate(itemView.context, feeTransaction.receiptDate)
            }
        }
    }

    /**
     * A null date gives an empty string. Otherwise the text is parsed with an ISO pattern that
     * expects milliseconds and a literal Z, then rewritten in DATE_FORMAT_4.
     */
    fun formatDate(context: Context, date: String?): String {
        return date?.let {
            DateUtils2.getFormattedDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT_4) } ?: ""
    }
}
