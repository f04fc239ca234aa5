/*
 * Binds a list of recipients, passed in by the caller, to checkboxes, and writes each tick back
 * into that recipient's isSelected. Whoever holds the same list therefore always sees the current
 * ticks without asking the adapter.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.RecipientModel

/**
 * Recipients (app downloads, batches or courses) with a tick each; ticking sets the recipient's
 * isSelected and then tells the listener.
 */
class RecipientsAdapter(
    private val context: Context,
    private val recipients: ArrayList<RecipientModel>,
    private val listener: OnRecipientSelectedListener
) : RecyclerView.Adapter<RecipientsAdapter.ViewHolder>() {

    interface OnRecipientSelectedListener {
        fun onRecipientSelected(recipient: RecipientModel, value: Boolean)
    }

    inner class ViewHolder(val check: CheckBox) : RecyclerView.ViewHolder(check)

    /** Ticks exactly the recipients whose value is in the list. */
    fun updateSelection(selected: ArrayList<RecipientModel>) {
        /**
         * Matching is by value, not by object identity, so recipient objects from another list
         * still tick the right rows. An empty selection unticks every row.
         */
        val values = selected.map { it.value }.toSet()
        recipients.forEach { it.isSelected = it.value in values }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notification_recipient_check, parent, false) as CheckBox)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recipient = recipients[position]
        // A recycled holder still carries the previous row's listener. Clearing it before setting
        // isChecked stops the bind from writing this row's state into the old recipient and from
        // calling the outer listener.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = recipient.name
        holder.check.isChecked = recipient.isSelected
        holder.check.setOnCheckedChangeListener { _, checked ->
            recipient.isSelected = checked
            listener.onRecipientSelected(recipient, checked)
        }
    }

    override fun getItemCount(): Int = recipients.size
}
