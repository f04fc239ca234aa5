/*
 * Backs the selection list. It keeps the full list, a filtered copy that the RecyclerView shows,
 * and a map of selected items keyed by getItemId(). Because selection lives in the map and not in
 * the rows, it survives filtering. Each bind reads the checked state from the map and passes a
 * listener that adds or removes the item. filter() rebuilds the visible list and reports its size.
 */
package co.valmera.app.ui.common.utils.multipleselection

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.multipleselection.OnSelectionChangedListener
import co.valmera.app.ui.common.utils.multipleselection.SelectableViewHolder

class SelectableAdapter(data: ArrayList<Selectable>) : RecyclerView.Adapter<SelectableViewHolder>() {

    private val items = data
    /**
     * Keyed by id, so selecting the same item twice leaves one entry.
     */
    private val selectedMap = hashMapOf<String, Selectable>()
    private val filteredItems = arrayListOf<Selectable>()
    private var listener: OnCountChangedListener? = null

    init {
        for (item in items) {
            if (item.isSelected() && !selectedMap.containsKey(item.getItemId())) {
                selectedMap.put(item.getItemId(), item)
            }
        }
        // This runs before any listener is set, so construction fires no count callback.
        filter("")
    }

    override fun getItemCount(): Int = filteredItems.size

    /**
     * Does not notify the view; the activity calls it before attaching the adapter.
     */
    fun restoreSelection(selectedItems: ArrayList<Selectable>) {
        for (item in selectedItems) {
            selectedMap[item.getItemId()] = item
        }
    }

    /**
     * Matching is a case-insensitive substring test, so "ba" keeps both "Batch A" and "Alba"; an
     * empty query keeps every item.
     */
    fun filter(query: String) {
        if (TextUtils.isEmpty(query)) {
            filteredItems.clear()
            filteredItems.addAll(items)
        } else {
            filteredItems.clear()
            for (item in items) {
                if (item.getItemName().contains(query, ignoreCase = true)) {
                    filteredItems.add(item)
                }
            }
        }
        // This reports the visible row count, not the number of selected items.
        listener?.onCountChanged(filteredItems.size)
        notifyDataSetChanged()
    }

    /**
     * Returns the live map, so callers read and change the adapter's own state.
     */
    fun getSelectedItems() = selectedMap

    override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        // The checked state is looked up by id on every bind, so a recycled holder shows the right
        // state after filtering.
        holder.bind(filteredItems[position], selectedMap.containsKey(filteredItems[position].getItemId()), object : OnSelectionChangedListener {
            override fun onSelectionChanged(selectable: Selectable, isChecked: Boolean) {
                if (isChecked) {
                    getSelectedItems().put(selectable.getItemId(), selectable)
                } else {
                    getSelectedItems().remove(selectable.getItemId())
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        return SelectableViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_multiple_selectable_item_with_image, parent, false))
    }

    interface OnCountChangedListener {
        fun onCountChanged(count: Int)
    }

    fun setListener(listener: OnCountChangedListener) {
        this.listener = listener
    }
}
