/*
 * Supplies instalment rows to a RecyclerView. Each FeeTransaction in the public instalments list
 * becomes one row, and every holder gets the adapter's status and listener. Callers fill the list
 * and must notify the adapter themselves after changing it.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction

class InstalmentAdapter(private var status: Int) : RecyclerView.Adapter<InstalmentViewHolder>() {

    interface OnInstalmentClickListener {
        fun onInstalmentClick(feeTransaction: FeeTransaction)
    }

    private var listener: OnInstalmentClickListener? = null
    val instalments = ArrayList<FeeTransaction>(0)

    override fun getItemCount(): Int = instalments.size

    override fun onBindViewHolder(holder: InstalmentViewHolder, position: Int) {
        holder.bind(instalments[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstalmentViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.layout_user_profile_installment_item, parent, false)
        // Status and listener are copied into the holder when it is created, so a listener set
        // after holders exist never reaches those holders.
        return InstalmentViewHolder(itemView, status, listener)
    }

    fun setOnInstalmentClickListener(listener: OnInstalmentClickListener?) {
        this.listener = listener
    }
}
