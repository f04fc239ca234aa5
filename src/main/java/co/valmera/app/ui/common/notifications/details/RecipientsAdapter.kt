/*
 * Shows recipient names, one TextView per entry, from a list the adapter edits in place.
 * setRecipients swaps the contents and redraws. On a read-only adapter, a tap reports the tapped
 * row's position to the listener.
 */
package co.valmera.app.ui.common.notifications.details

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * A notification's recipients as a row of names. When not editable, tapping a name tells the
 * listener that editing is blocked.
 */
class RecipientsAdapter(
    private val context: Context,
    private val recipients: ArrayList<String>,
    private val editable: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<RecipientsAdapter.ViewHolder>() {

    interface Listener {
        fun onEditBlocked(position: Int)
    }

    /**
     * The click listener is set once, when the holder is created, rather than on each bind. It
     * therefore reads adapterPosition at tap time to find the current row.
     */
    inner class ViewHolder(val nameView: TextView) : RecyclerView.ViewHolder(nameView) {
        init {
            nameView.setOnClickListener {
                // A tap on a row that is being removed or not yet laid out has NO_POSITION and
                // reports nothing. An editable adapter never calls the listener.
                if (adapterPosition != RecyclerView.NO_POSITION && !editable) listener.onEditBlocked(adapterPosition)
            }
        }
    }

    fun setRecipients(list: ArrayList<String>) {
        // Clears and refills the list given to the constructor, so a caller holding that list sees
        // the new names.
        recipients.clear()
        recipients.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notification_recipient, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameView.text = recipients[position]
    }

    override fun getItemCount(): Int = recipients.size
}
