/*
 * Binds coupon list rows from the adapter's own list of coupons. setCoupons replaces that list and
 * addCoupons appends a further page. Each row shows the code, name, discount text and status. A
 * row tap or an options tap reports the whole coupon to the listener.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingModel

/** The coupon list's rows: code, name, discount and status; a row opens the coupon, its menu the options sheet. */
class CouponListingAdapter(private val listener: CouponListingListener) :
    RecyclerView.Adapter<CouponListingAdapter.Holder>() {

    interface CouponListingListener {
        fun openCouponDetails(couponListingModel: CouponListingModel)
        fun showCouponBottomSheet(couponListingModel: CouponListingModel)
    }

    private val coupons = ArrayList<CouponListingModel>()

    fun setCoupons(list: ArrayList<CouponListingModel>?) {
        coupons.clear()
        // A null list leaves the adapter empty rather than keeping the old rows.
        list?.let { coupons.addAll(it) }
        notifyDataSetChanged()
    }

    fun addCoupons(list: ArrayList<CouponListingModel>?) {
        // A null page changes nothing and notifies nothing.
        list ?: return
        val start = coupons.size
        coupons.addAll(list)
        // For example, 20 rows shown plus 10 new ones inserts positions 20 to 29.
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_listing, parent, false))

    override fun getItemCount() = coupons.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val coupon = coupons[position]
        holder.code.text = coupon.couponCodeModel?.code
        holder.name.text = coupon.name
        holder.discount.text = coupon.discountText
        // Falls back to the raw status code, such as "ACTIVE", when no title came; if both are
        // null the text stays empty.
        holder.status.text = coupon.status?.title ?: coupon.status?.status
        holder.itemView.setOnClickListener { listener.openCouponDetails(coupon) }
        holder.options.setOnClickListener { listener.showCouponBottomSheet(coupon) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val code: TextView = view.findViewById(R.id.tv_coupon_code)!!
        val name: TextView = view.findViewById(R.id.tv_coupon_name)!!
        val discount: TextView = view.findViewById(R.id.tv_coupon_discount)!!
        val status: TextView = view.findViewById(R.id.tv_coupon_status)!!
        val options: ImageView = view.findViewById(R.id.iv_coupon_options)!!
    }
}
