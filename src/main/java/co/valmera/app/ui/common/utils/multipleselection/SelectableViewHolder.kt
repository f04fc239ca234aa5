package co.valmera.app.ui.common.utils.multipleselection

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.base.Selectable
import databinding.LayoutMultipleSelectableItemWithImageBinding

/** A row of the multiple-selection list: the item's name and a check box that reports its changes. */
class SelectableViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val binding = LayoutMultipleSelectableItemWithImageBinding.bind(view)
    private val nameView = binding.tvName
    private val checkBox = binding.cbSelect

    /** Shows the item checked or not; a tap on the row or the box flips it and tells the listener. */
    fun bind(item: Selectable, checked: Boolean, listener: OnSelectionChangedListener) {
        nameView.text = item.getItemName()
        // The old listener is dropped first, so setting the recycled row's state reports nothing.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = checked
        checkBox.setOnCheckedChangeListener { _, isChecked -> listener.onSelectionChanged(item, isChecked) }
        itemView.setOnClickListener { checkBox.toggle() }
    }
}
