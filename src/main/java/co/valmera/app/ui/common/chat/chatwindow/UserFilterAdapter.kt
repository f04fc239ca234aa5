/*
 * A RecyclerView adapter of toggleable options whose selection map belongs to the
 * SelectionCallback and is read from it on every bind and tap. Selected items get blue text and a
 * light-blue background with a blue outline, and the others get gray text and a white background
 * with a gray outline. When the callback allows selection, tapping a label adds or removes the
 * item, reports the new state and redraws the whole list.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.UserType
import helpers.ImageLoader
import databinding.ItemOptionBinding

class UserFilterAdapter(
    private val context: Context,
    private val list: List<UserType>,
    private val onItemSelected: SelectionCallback
) : RecyclerView.Adapter<UserFilterAdapter.FilterViewHolder>() {


    interface SelectionCallback {
        fun getSelectedUsers(): HashMap<Int, UserType>
        fun onSelectionChanged(position: Int, selected: Boolean)
        fun isSelectionEnabled(): Boolean
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val binding = ItemOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FilterViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = list[position]
        holder.label.text = item.name
        // This works only if getSelectedUsers returns the same live map on each call, because the
        // click handler below edits the map it returns.
        if (onItemSelected.getSelectedUsers().containsKey(item.id)) {
            ImageLoader.setColors(holder.label, "#009AE0", "#009AE0")
            holder.container.background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_rectangle_filled_lightblue_outline_blue_r6
            )
        } else {
            ImageLoader.setColors(holder.label, "#999999", "#999999")
            holder.container.background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_rectangle_filled_white_outline_gray_r6
            )
        }

        // The listener keeps the item and position from this bind. notifyDataSetChanged after each
        // tap rebinds every row, which refreshes those kept values.
        holder.label.setOnClickListener {
            if (onItemSelected.isSelectionEnabled()) {
                if (onItemSelected.getSelectedUsers().containsKey(item.id)) {
                    onItemSelected.getSelectedUsers().remove(item.id)
                } else {
                    onItemSelected.getSelectedUsers()[item.id] = list[position]
                }
                // Reports the state after the toggle: true if the item was just added, false if it
                // was just removed.
                onItemSelected.onSelectionChanged(position, onItemSelected.getSelectedUsers().containsKey(item.id))
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int = list.size

    class FilterViewHolder(val binding: ItemOptionBinding) : RecyclerView.ViewHolder(binding.root) {
         /**
          * The container carries the selected or unselected background, and the label carries the
          * text colours.
          */
         val container: LinearLayout = binding.llAppDownloadsOption
         val label: TextView = binding.tvOptionText
    }
}
