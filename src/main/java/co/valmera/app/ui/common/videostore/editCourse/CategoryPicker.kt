/*
 * Shows a course's category rows, each with its name and its picked subcategories, and turns taps
 * into requests on CategoryActionListener. A tap on a row's name asks for a new category for that
 * position. The chosen category comes back through selectCategory, which refuses duplicates,
 * stores that category's subcategory options and resets the row's picks. A tap on the
 * subcategories sends those stored options to the listener, and the picks come back through
 * setSelectedItems. setReselling turns both taps off.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel

/**
 * A course's categories on the edit screen: each row's category (a tap picks another from the
 * categories sheet) and its subcategories (a tap picks them). A category id of -1 is not picked yet.
 */
class CategoryPicker(
    private val categories: ArrayList<CategoryResponseModel.CategoryResponse>,
    private val listener: CategoryActionListener
) : RecyclerView.Adapter<CategoryPicker.ViewHolder>() {

    interface CategoryActionListener {
        fun onCategoryAlreadySelected(name: String)
        fun onSelectSubCategories(categoryId: Int, maxSubCategory: Int, selectableList: ArrayList<NameId>)
        fun onCategoryUpdated(categoryPosition: Int)
    }

    /** A category as saved: its id (the JSON key of categoryMap) and its picked subcategories. */
    class SelectedCategory(val itemId: String, val subCat: List<NameId>?)

    class ViewHolder(val name: TextView, val subCategories: TextView, row: LinearLayout) : RecyclerView.ViewHolder(row)

    /**
     * While true, row taps do nothing.
     */
    private var isReselling = false
    /**
     * Subcategory options per category id, filled only by selectCategory. A row loaded through
     * updateCategories has no entry here, so its options come out empty until its category is
     * picked again.
     */
    private val subCategoryChoices = HashMap<Int, ArrayList<NameId>>()

    /** The categories picked (not the blank one). */
    val selectedCategories: List<CategoryResponseModel.CategoryResponse>
        get() = categories.filter { it.id != null && it.id != -1 }

    /**
     * A row without an id gives the key "-1", so blank rows stay in the result.
     */
    fun getCategories(): List<SelectedCategory> = categories.map { SelectedCategory((it.id ?: -1).toString(), it.subCat) }

    fun updateCategories(list: ArrayList<CategoryResponseModel.CategoryResponse>) {
        // Clearing the very list it was given would leave it empty, because addAll would then copy
        // nothing; the identity check keeps the rows.
        if (list !== categories) {
            categories.clear()
            categories.addAll(list)
        }
        notifyDataSetChanged()
    }

    /** A reseller changes no categories. */
    fun setReselling(isReselling: Boolean) {
        this.isReselling = isReselling
        notifyDataSetChanged()
    }

    /** The category picked from the sheet for a row; one already on another row is refused. */
    fun selectCategory(position: Int, category: CategoryResponseModel.CategoryResponse) {
        // The row's own position is skipped, so picking the same category again for that row is
        // allowed.
        if (categories.anyIndexed { index, it -> index != position && it.id == category.id }) {
            listener.onCategoryAlreadySelected(category.name ?: "")
            return
        }
        subCategoryChoices[category.id ?: -1] = category.subCat ?: ArrayList()
        // A fresh object with no subcategories, so picks made under the old category don't carry
        // over.
        categories[position] = CategoryResponseModel.CategoryResponse().apply {
            id = category.id
            name = category.name
            maxSubCategory = category.maxSubCategory
            subCat = ArrayList()
        }
        notifyItemChanged(position)
    }

    fun setSelectedItems(position: Int, items: ArrayList<NameId>) {
        // A position that no longer exists is ignored.
        if (position !in categories.indices) return
        categories[position].subCat = items
        notifyItemChanged(position)
    }

    private inline fun <T> List<T>.anyIndexed(predicate: (Int, T) -> Boolean): Boolean {
        forEachIndexed { index, item -> if (predicate(index, item)) return true }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, 8, 0, 8)
        }
        val name = TextView(parent.context)
        val subCategories = TextView(parent.context)
        row.addView(name)
        row.addView(subCategories)
        return ViewHolder(name, subCategories, row)
    }

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.name.text = category.name
        val picked = category.subCat.orEmpty()
        holder.subCategories.text = if (picked.isEmpty()) holder.subCategories.context.getString(R.string.select_sub_categories)
            else picked.joinToString { it.name ?: "" }
        // adapterPosition is read at tap time, so the position stays right after rows move.
        holder.name.setOnClickListener { if (!isReselling) listener.onCategoryUpdated(holder.adapterPosition) }
        holder.subCategories.setOnClickListener {
            val id = category.id ?: -1
            // A blank row (-1) does nothing. A null maxSubCategory is sent as 0.
            if (!isReselling && id != -1) listener.onSelectSubCategories(id, category.maxSubCategory ?: 0, subCategoryChoices[id] ?: ArrayList())
        }
    }
}
