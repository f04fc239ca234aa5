/*
 * Turns an order's price details into up to three rows, each a label string resource and an amount
 * in hundredths of the currency unit. setPriceDetails fills the list; each call replaces every row
 * and redraws the whole list. onBindViewHolder formats each amount through the shared currency
 * formatter.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import utils.CurrencyFormatter

/** The price lines of the bundle's order with its coupon: price, discount and the amount to pay. */
class CouponAdapter : RecyclerView.Adapter<CouponAdapter.Holder>() {

    /**
     * Each pair is a label resource and a signed amount in hundredths. The rows appear in the
     * order they were added.
     */
    private val lines = ArrayList<Pair<Int, Long>>()

    fun setPriceDetails(priceDetails: GetOverviewModel.PriceDetails) {
        lines.clear()
        // A missing price, discount or total leaves out its row, so the list holds zero to three
        // rows.
        priceDetails.coursePrice?.let { lines.add(R.string.bundle_price_line to it) }
        // The discount is stored negated, so a discount of 2500 reaches the formatter as the
        // string -25.0.
        priceDetails.discount?.let { lines.add(R.string.bundle_discount_line to -it) }
        priceDetails.totalAmount?.let { lines.add(R.string.bundle_total_line to it) }
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.tv_price_label)!!
        val amount: TextView = view.findViewById(R.id.tv_price_amount)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_bundle_price_line, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (label, amount) = lines[position]
        holder.label.setText(label)
        // Dividing by 100.0 turns 14999 into the string 149.99 before formatting.
        holder.amount.text = CurrencyFormatter.getInstance().format((amount / 100.0).toString())
    }

    override fun getItemCount() = lines.size
}
