/*
 * Shows a coupon's history entries as a list, one row per entry with its title, description and
 * formatted time. updateList replaces the whole list and redraws every row, and a null list just
 * empties it.
 */
package couponhistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The rows of a coupon's history: what happened, its detail and when. */
class CouponHistoryAdapter(private val context: Context) : RecyclerView.Adapter<CouponHistoryAdapter.Holder>() {

    private val items = ArrayList<CouponHistoryModel>()

    fun updateList(list: ArrayList<CouponHistoryModel>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_coupon_history, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.description.text = item.description
        // createdAt is read as epoch milliseconds and shown in the device's locale as day, short
        // month, year and 12-hour time with an AM/PM marker. A null createdAt leaves the date
        // blank.
        holder.date.text = item.createdAt?.let { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(it)) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_history_title)!!
        val description: TextView = view.findViewById(R.id.tv_history_description)!!
        val date: TextView = view.findViewById(R.id.tv_history_date)!!
    }
}
