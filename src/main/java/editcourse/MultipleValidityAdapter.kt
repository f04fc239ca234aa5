/*
 * Shows one row per plan from a list it holds and changes in place, followed by one extra row for
 * adding a plan. Rows are built in code, each with a text, an edit label and a delete label.
 * Clicks go to the MultipleValidityCallback with that row's plan. Edit mode only toggles the edit
 * and delete labels, and every change redraws the whole list.
 */
package editcourse

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.MultipleValidityModel
import utils.CurrencyFormatter

/**
 * A course's plans (multiple validities): each plan's price, discount and validity, with edit and
 * delete in edit mode, then an add row.
 */
class MultipleValidityAdapter(
    private val list: ArrayList<MultipleValidityModel>,
    private val callback: MultipleValidityCallback,
    private val currencySymbol: String
) : RecyclerView.Adapter<MultipleValidityAdapter.ViewHolder>() {

    private var editMode = false

    class ViewHolder(val row: LinearLayout, val text: TextView, val edit: TextView, val delete: TextView) : RecyclerView.ViewHolder(row)

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * This clears and refills the list object passed to the constructor, so whoever else holds
     * that list sees the change.
     */
    fun updateList(list: List<MultipleValidityModel>) {
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    /** The plans with their final prices worked out again (after a change of the handling charge). */
    fun updateValidities(list: List<MultipleValidityModel>) = updateList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val text = TextView(context).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        val edit = TextView(context).apply { setText(R.string.edit) ; setPadding(16, 16, 16, 16) }
        val delete = TextView(context).apply { setText(R.string.delete); setPadding(16, 16, 16, 16) }
        row.addView(text)
        row.addView(edit)
        row.addView(delete)
        return ViewHolder(row, text, edit, delete)
    }

    /**
     * The count is one more than the number of plans, for the add row, so an empty list still
     * shows that row.
     */
    override fun getItemCount(): Int = list.size + 1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position just past the plans is the add row. For example, with two plans, positions
        // 0 and 1 are plans and 2 is add.
        if (position == list.size) {
            holder.text.setText(R.string.label_add_plan)
            holder.edit.visibility = View.GONE
            holder.delete.visibility = View.GONE
            holder.row.setOnClickListener { callback.onAddClicked() }
            return
        }
        val model = list[position]
        // dateType becomes an Int key into the formatter's map of expiry types; a key missing from
        // the map gives an empty label.
        val type = CurrencyFormatter.getInstance().expiryDateTypes[model.dateType?.toInt()] ?: ""
        // dateValue is shown as a whole number, so a stored 3.0 reads as 3, followed by the type
        // label.
        holder.text.text = "$currencySymbol${CurrencyFormatter.getInstance().format(model.finalPrice.toString())} · ${model.dateValue?.toInt()} $type"
        holder.edit.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.delete.visibility = if (editMode) View.VISIBLE else View.GONE
        // Rows are recycled, so a plan row must drop any click listener it kept from being the add
        // row.
        holder.row.setOnClickListener(null)
        holder.edit.setOnClickListener { callback.onEditClicked(model) }
        holder.delete.setOnClickListener { callback.onDeleteClicked(model) }
    }
}
