/*
 * Shows categories as tappable chips and keeps the user's picks in selectedItems. A tap toggles
 * the category in that set, tells the listener the new state and redraws every row. Membership in
 * the set decides between a filled and an outlined background. setCategories replaces the shown
 * list but leaves selectedItems as it is.
 */
package co.valmera.app.ui.common.chatV2.options

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import utils.ImageLoader
import databinding.ItemCategoryBinding

class CategoryAdapter(private var context: Context, private var listener: CategorySelectionListener) :
    RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * HashSet membership relies on Category's equals and hashCode, so a reloaded but equal
     * category still counts as selected.
     */
    val selectedItems = HashSet<Category>()
    private val categories = ArrayList<Category>(0)

    interface CategorySelectionListener {
        fun onCategoryToggled(category: Category, selected: Boolean)
    }

    override fun getItemCount() = categories.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]

        holder.nameView.text = category.name

        // Selected categories get a filled background, the rest an outline
        if (selectedItems.contains(category)) {
            ImageLoader.setTextColor(holder.nameView, "#FFFFFF", "#FFFFFF")
            holder.optionsLayout.background = ContextCompat.getDrawable(context!!, R.drawable.shape_rectangle_filled_dark_blue_solid_r4)
        } else {
            ImageLoader.setTextColor(holder.nameView, "#00688F", "#00688F")
            holder.optionsLayout.background = ContextCompat.getDrawable(context!!, R.drawable.shape_rectangle_filled_dark_blue_outline_r4)
        }

        holder.nameView.setOnClickListener { onCategoryClick(category, it) }
    }

    private fun onCategoryClick(category: Category, it: View) {

        if (selectedItems.contains(category)) {
            selectedItems.remove(category)
        } else {
            selectedItems.add(category)
        }

        // The flag is read after toggling, so it is the new state: tapping a selected category
        // reports false.
        listener?.onCategoryToggled(category, selectedItems.contains(category))
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val binding = ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CategoryViewHolder(binding)
    }

    class CategoryViewHolder internal constructor(val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root) {
        internal val nameView: TextView = binding.tvName
        internal val optionsLayout: LinearLayout = binding.llOptions
    }

    /**
     * A null list is ignored and leaves the current categories on screen.
     */
    fun setCategories(categories: ArrayList<Category>?) {
        if (categories != null) {
            this.categories.clear()
            this.categories.addAll(categories)
            notifyDataSetChanged()
        }
    }
}
