/*
 * Binds an enquiry's activities to rows of item_enquiry_activity. A tapped activity goes to the
 * listener set with setOnActivityClickListener; taps before a listener is set do nothing. Each
 * activity's type is looked up as an EnquiryFollowup to get its display name and icon, and the
 * presenter formats its end time.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryFollowup
import presentation.EnquiryDetailsView
import presentation.EnquiryPresenter

/** The enquiry's activities: each with its type, time and status; a tap goes to the listener. */
class EnquiryActivityAdapter(
    private val context: Context,
    private var activities: ArrayList<EnquiryActivity>,
    private val presenter: EnquiryPresenter<EnquiryDetailsView>
) : RecyclerView.Adapter<EnquiryActivityAdapter.ViewHolder>() {

    interface OnActivityClickListener {
        fun onActivityClick(activity: EnquiryActivity?)
    }

    /**
     * Null until set; taps are ignored while it is null.
     */
    private var listener: OnActivityClickListener? = null

    fun setOnActivityClickListener(listener: OnActivityClickListener) {
        this.listener = listener
    }

    /**
     * A null list becomes empty, and every row is redrawn.
     */
    fun setActivities(activities: ArrayList<EnquiryActivity>?) {
        this.activities = activities ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_enquiry_activity, parent, false))

    override fun getItemCount(): Int = activities.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val activity = activities[position]
        // When the type matches no followup, the raw type text is shown and the icon is not set.
        val followup = EnquiryFollowup.valueOfFollowupValue(activity.type, context)
        holder.type.text = followup?.name ?: activity.type
        followup?.let { holder.icon.setImageResource(it.icon) }
        // The row's time is the activity's end time, as the presenter formats it.
        holder.time.text = presenter.displayTime(activity.endTime)
        holder.status.text = activity.status
        holder.itemView.setOnClickListener { listener?.onActivityClick(activity) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view must exist in item_enquiry_activity; otherwise the !! fails when the holder is
         * created.
         */
        val icon: ImageView = view.findViewById(R.id.iv_activity_type)!!
        val type: TextView = view.findViewById(R.id.tv_activity_type)!!
        val time: TextView = view.findViewById(R.id.tv_activity_time)!!
        val status: TextView = view.findViewById(R.id.tv_activity_status)!!
    }
}
