package co.valmera.app.ui.tutor.composemessage

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.Selectable

/**
 * The recipients picked for a message (batches, students), as a row of names; while removable,
 * tapping a name tells the listener to remove it.
 */
class SelectedItemsAdapter(
    private val context: Context,
    private var items: ArrayList<Selectable>,
    private val removable: Boolean
) : RecyclerView.Adapter<SelectedItemsAdapter.ViewHolder>() {

    interface OnItemRemoveListener {
        fun onItemRemoved(selectable: Selectable)
    }

    private var removeListener: OnItemRemoveListener? = null

    fun setOnItemRemoveListener(listener: OnItemRemoveListener) {
        removeListener = listener
    }

    /** Shows the list given; the screen keeps using that list, so removals show after notifyDataSetChanged. */
    fun updateItems(list: ArrayList<Selectable>) {
        items = list
        notifyDataSetChanged()
    }

    inner class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name) {
        init {
            name.setOnClickListener {
                val position = adapterPosition
                if (removable && position != RecyclerView.NO_POSITION) removeListener?.onItemRemoved(items[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_selected_recipient, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = items[position].getItemName()
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (removable) R.drawable.ic_close_cross else 0, 0)
    }

    override fun getItemCount(): Int = items.size
}
