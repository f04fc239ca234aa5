/*
 * A RecyclerView adapter that shows UserType names with a checkbox and limits the list to 5 rows
 * unless showAll is set. The checked state comes from an id-keyed map given through
 * setCheckedUsers. Tapping a row toggles that item's entry, tells the listener the position,
 * selectionLimit and new state, and redraws the row. SelectionPolicy decides whether taps do
 * anything.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.filters.UserType
import databinding.ItemFilterBinding

class UserCheckAdapter(
    private val context: Context,
    private val list: List<UserType>,
    private val selectionLimit: Int,
    private val showAll: Boolean,
    private val onCheckBoxChangeListener: OnCheckChangeListener,
    var selectionPolicy: SelectionPolicy
) :
    RecyclerView.Adapter<UserCheckAdapter.UserViewHolder>() {
    interface OnCheckChangeListener {
        fun onItemCheckChanged(position: Int, type:Int,isSelected: Boolean)
    }
    /**
     * Starts empty until setCheckedUsers is called. It then holds the caller's map object, so
     * changes made by taps are visible to the caller as well.
     */
    private var checkedUsers= HashMap<Int,UserType>()

    interface SelectionPolicy {
        fun isCheckable(): Boolean
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(ItemFilterBinding.inflate(LayoutInflater.from(parent.context),parent,false))
    }

    override fun getItemCount(): Int {
        // Example: 12 items with showAll false give 5 rows.
        return if (showAll) list.size else minOf(list.size, 5)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.nameView.text = list[position].name
        // A row is checked exactly when its id is a key in the map.
        holder.checkBox.isChecked = checkedUsers[list[position].id]!=null
    }

    fun setCheckedUsers(map: HashMap<Int, UserType>) {
        checkedUsers=map
        notifyDataSetChanged()
    }

    inner class UserViewHolder(val binding: ItemFilterBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameView: TextView = binding.filterName
        val checkBox: CheckBox =binding.filterCheckbox
        val rootLayout: LinearLayout =binding.rootLl
        init {
            rootLayout.setOnClickListener {

                if (selectionPolicy.isCheckable()) {
                    // The toggle follows the checkbox state drawn at the last bind, which matches
                    // the map after that bind.
                    if (checkBox.isChecked) {
                        checkedUsers.remove(list[adapterPosition].id)
                        // selectionLimit is passed in the listener's type slot.
                        onCheckBoxChangeListener.onItemCheckChanged(adapterPosition,selectionLimit,false)
                    } else {
                        checkedUsers[list[adapterPosition].id] = list[adapterPosition]
                        onCheckBoxChangeListener.onItemCheckChanged(adapterPosition,selectionLimit,true)
                    }
                    // Only the tapped row is rebound, to redraw its checkbox from the map.
                    notifyItemChanged(adapterPosition)
                }
            }
        }
    }
}
