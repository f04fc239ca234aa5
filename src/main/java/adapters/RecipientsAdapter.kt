/*
 * Shows the chosen recipient labels as text rows. While removable is true, each label gets a close
 * icon at its end, and a tap reports that label's position to the Listener. A tap does not change
 * the list itself; the rows change only through updateItems or clearItems, and each redraws every
 * row. setRemovable switches the icon and tap handling for all rows at once.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * The recipients chosen for a new notification, as a row of labels ("2 Batch(s)"); while
 * removable, tapping a label tells the listener to remove it.
 */
class RecipientsAdapter(
    private val context: Context,
    private val items: ArrayList<String>,
    private var removable: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<RecipientsAdapter.ViewHolder>() {

    interface Listener {
        fun onRecipientRemoved(position: Int)
    }

    /**
     * An inner class, so the click handler reads the adapter's current removable flag at tap time
     * rather than a value fixed when the holder was made.
     */
    inner class ViewHolder(val label: TextView) : RecyclerView.ViewHolder(label) {
        init {
            label.setOnClickListener {
                if (removable && adapterPosition != RecyclerView.NO_POSITION) listener.onRecipientRemoved(adapterPosition)
            }
        }
    }

    fun setRemovable(removable: Boolean) {
        this.removable = removable
        notifyDataSetChanged()
    }

    fun updateItems(list: ArrayList<String>) {
        // Copies first, so passing the adapter's own items list does not empty it before addAll
        // reads it.
        val copy = ArrayList(list)
        items.clear()
        items.addAll(copy)
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notification_recipient, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.label.text = items[position]
        // A zero end drawable clears the icon, which matters when a recycled row last showed one.
        holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (removable) R.drawable.ic_close_cross else 0, 0)
    }

    override fun getItemCount(): Int = items.size
}
