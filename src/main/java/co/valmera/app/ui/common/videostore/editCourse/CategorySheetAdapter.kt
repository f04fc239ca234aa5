/*
 * Lists categories by name in TextViews built in code and reports the id of a tapped category, as
 * a string, to OnItemClickListener.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel

/** The categories sheet's list: a tap on a category hands its id back. */
class CategorySheetAdapter(
    private val context: Context,
    private val categories: ArrayList<CategoryResponseModel.CategoryResponse>,
    private val isMultiSelect: Boolean,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<CategorySheetAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onCategoryClick(id: String?)
    }

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    /**
     * Rows are full width, so a tap anywhere on the line counts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(TextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(16, 24, 16, 24)
        })

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.name.text = category.name
        // A category with a null id reports null.
        holder.name.setOnClickListener { listener.onCategoryClick(category.id?.toString()) }
    }
}
