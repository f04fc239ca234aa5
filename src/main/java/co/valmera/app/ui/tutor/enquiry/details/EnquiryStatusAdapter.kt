/*
 * Binds a fixed list of enquiry statuses to rows of item_enquiry_status and tints each row's image
 * with the status colour. A tapped status goes to the listener set with setOnStatusClickListener;
 * taps before then do nothing.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.EnquiryStatus

/** The statuses of the status sheet, each with its name and colour; a tap goes to the listener. */
class EnquiryStatusAdapter(
    private val context: Context,
    private val statuses: ArrayList<EnquiryStatus>
) : RecyclerView.Adapter<EnquiryStatusAdapter.ViewHolder>() {

    interface StatusClickListener {
        fun onStatusClick(status: EnquiryStatus?)
    }

    /**
     * Null until set; taps are ignored while it is null.
     */
    private var listener: StatusClickListener? = null

    fun setOnStatusClickListener(listener: StatusClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_enquiry_status, parent, false))

    override fun getItemCount(): Int = statuses.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val status = statuses[position]
        holder.name.text = status.name
        // colorCode must be a form Color.parseColor accepts, such as "#4CAF50"; any other value
        // throws while the row binds.
        holder.colour.setColorFilter(Color.parseColor(status.colorCode))
        holder.itemView.setOnClickListener { listener?.onStatusClick(status) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colour: ImageView = view.findViewById(R.id.iv_status)!!
        val name: TextView = view.findViewById(R.id.tv_status_name)!!
    }
}
