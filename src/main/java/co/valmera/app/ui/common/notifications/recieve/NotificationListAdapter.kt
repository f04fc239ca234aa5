/*
 * Shows notifications in a RecyclerView using two layouts: one for real notifications and an empty
 * header row that sits at position 0 whenever the type is not "RECEIVED". For "RECEIVED" the
 * adapter position equals the list index. For "SENT" and "SCHEDULED" the item count, binding and
 * click handling all shift by one, so position p maps to index p-1. Taps go from NormalViewHolder
 * to the NotificationListener, and in the received list a tap also repaints the row as read
 * without rebinding it. The notifications list is owned by the caller and is changed in place by
 * addNotifications and clear.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import utils.ViewUtils
import utils.DateUtils2
import helpers.ImageLoader

class NotificationListAdapter(
    private val context: Context,
    private val notifications: ArrayList<NotificationData>,
    private val type : String? = null,
    private val listener: NotificationListener,
    private val inflater: LayoutInflater = LayoutInflater.from(context)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
    }

    /**
     * The owner implements this to react to a tap; it receives the notification at the tapped
     * row's list index.
     */
    interface NotificationListener {
        fun onNotificationClick(notification: NotificationData)
    }

    /**
     * Looks up every child view once, when the holder is created. The !! makes a layout that lacks
     * any of these ids throw here rather than later, at bind time.
     */
    inner class NormalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById<TextView>(R.id.tv_title)!!
        val detailView: TextView = itemView.findViewById<TextView>(R.id.tv_detail)!!
        val timeView: TextView = itemView.findViewById<TextView>(R.id.tv_time_ago)!!
        val logoView: ImageView = itemView.findViewById<ImageView>(R.id.iv_notification_logo)!!
        val notificationImage: ImageView = itemView.findViewById<ImageView>(R.id.iv_notification)!!
        val timeIcon: ImageView = itemView.findViewById<ImageView>(R.id.iv_time_ago)!!
        val ctaView: TextView = itemView.findViewById<TextView>(R.id.tv_cta_text)!!

        init {
            itemView.setOnClickListener { onItemClick(it) }
            ctaView.setOnClickListener { onCtaClick(it) }
        }

        private fun onItemClick(view: View) {
            // NO_POSITION (-1) means the row is being removed or the data is changing, so indexing
            // with it would fail.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // While a call-to-action is shown, only the CTA view triggers the click, and a tap on
            // the rest of the row is ignored.
            if (ctaView.visibility == View.VISIBLE) return
            handleClick()
        }

        private fun onCtaClick(view: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            handleClick()
        }

        /**
         * In the received list the row index is the list index, and the row switches to its read
         * look at once. That look lasts until the row is rebound, when isRead decides again.
         */
        private fun handleClick() {
            if (ViewUtils.hasValue(type) && type == "RECEIVED") {
                val notification = notifications[adapterPosition]
                listener.onNotificationClick(notification)
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                logoView.setBackgroundResource(R.drawable.shape_circle_gray_no_outline)
            } else {
                // Other lists have a default item at position 0
                val notification = notifications[adapterPosition.minus(1)]
                listener.onNotificationClick(notification)
            }
        }
    }

    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    /**
     * Position 0 is the header (type 2) whenever type is not "RECEIVED", and every other row is a
     * notification (type 1). For example, "SENT" with 3 items gives a count of 4, and positions 0
     * to 3 get types 2, 1, 1, 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0 && type != "RECEIVED") return 2
        return 1
    }

    /**
     * Types 1 and 2 come only from getItemViewType; any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        return when (itemType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification_panel, parent, false)
                NormalViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification_default, parent, false)
                DefaultViewHolder(view)
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Dispatches on the holder's own view type, so a recycled holder is always bound by the code
     * that matches its layout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            1 -> bindNormalViewHolder(holder, position)
            2 -> bindDefaultViewHolder(holder, position)
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Any type other than these three counts just the notifications, with no header.
     */
    override fun getItemCount(): Int {
        // Sent and scheduled lists get one extra default item on top
        return when(type){
            "RECEIVED" -> notifications.size
            "SENT" -> notifications.size.plus(1)
            "SCHEDULED" -> notifications.size.plus(1)
            else -> notifications.size
        }
    }

    /**
     * Appends to the same list the adapter indexes, then redraws every row, because no changed
     * range is reported.
     */
    fun addNotifications(notificationList: ArrayList<NotificationData>) {
        notifications.addAll(notificationList)
        notifyDataSetChanged()
    }

    /**
     * After clearing, sent and scheduled lists still show the header row, since their count stays
     * at one.
     */
    fun clear() {
        notifications.clear()
        notifyDataSetChanged()
    }

    /**
     * The header layout has no data to fill.
     */
    private fun bindDefaultViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    private fun bindNormalViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as NormalViewHolder
        // Uses the same offset as handleClick: in the sent and scheduled lists the header holds
        // position 0, so position 1 binds index 0.
        val notification :NotificationData = if(type == "RECEIVED") {
            notifications[position]
        } else {
            notifications[position -1]
        }

        // Every optional field sets its visibility in both branches, because a recycled holder
        // keeps the views and values of an earlier row.
        if (notification.type.isNullOrEmpty().not()) {
            viewHolder.titleView.text = notification.type
            viewHolder.titleView.visibility = View.VISIBLE
        } else viewHolder.titleView.visibility = View.GONE

        if (notification.message.isNullOrEmpty().not()) {
            viewHolder.detailView.text = notification.message
            viewHolder.detailView.visibility = View.VISIBLE
        } else viewHolder.detailView.visibility = View.GONE

        if (notification.notificationDate.isNullOrEmpty().not()) {
            // The date string is parsed as ISO-8601 with milliseconds and a literal Z.
            viewHolder.timeView.text = DateUtils2.formatTimeAgo(notification.notificationDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            viewHolder.timeView.visibility = View.VISIBLE
            viewHolder.timeIcon.visibility = View.VISIBLE
        } else {
            viewHolder.timeView.visibility = View.GONE
            // The icon is made INVISIBLE rather than GONE, so it keeps its space in the layout
            // while the text collapses.
            viewHolder.timeIcon.visibility = View.INVISIBLE
        }

        if (notification.imageUrl.isNullOrEmpty().not()) {
            // The let only satisfies the nullable type; the check above already ensures the URL is
            // not empty.
            notification.imageUrl?.let {
                viewHolder.notificationImage.visibility = View.VISIBLE
                ImageLoader.loadImage(viewHolder.notificationImage, it, R.drawable.notification_placeholder)
            }
        } else viewHolder.notificationImage.visibility = View.GONE

        val isRead = notification.isRead()

        // An isRead value of 0 gives the unread look, but only in the received list. Sent and
        // scheduled rows always get the white background and the read icon as placeholder for
        // iconUrl.
        if (type?.isNotEmpty() == true && type == "RECEIVED" && isRead == 0) {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.lightblue))
            ImageLoader.loadImage(viewHolder.logoView, notification.iconUrl, R.drawable.ic_notification_unread)
        } else {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            ImageLoader.loadImage(viewHolder.logoView, notification.iconUrl, R.drawable.ic_notification_read)
        }

        // This visibility also decides whether whole-row taps count, through onItemClick.
        viewHolder.ctaView.visibility = ViewUtils.toVisibility(ViewUtils.hasValue(notification.ctaText))
        notification.ctaText?.let {
            viewHolder.ctaView.text = it
        }
    }
}
