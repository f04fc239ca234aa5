/*
 * Shows a course's batch names and reports the tapped batch to its Listener. The list is held by
 * reference and changed in place.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseDetailModel

/** The course's batches (its sub-courses); a tap opens the batch. */
class CourseDetailAdapter(
    private val context: Context,
    private val items: ArrayList<CourseDetailModel.CourseDetailBatchModel>,
    private val listener: Listener
) : RecyclerView.Adapter<CourseDetailAdapter.ViewHolder>() {

    interface Listener {
        fun onBatchClicked(courseDetailBatchModel: CourseDetailModel.CourseDetailBatchModel)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.tv_batch_name)!!
    }

    fun clearItems() {
        // This also empties the list passed to the constructor, because the adapter holds that
        // list itself.
        items.clear()
        notifyDataSetChanged()
    }

    fun setItems(batches: ArrayList<CourseDetailModel.CourseDetailBatchModel>) {
        // Appends rather than replaces. To show a new set, call clearItems first, or the old
        // batches stay above the new ones.
        items.addAll(batches)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_course_detail_batch, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val batch = items[position]
        holder.name.text = batch.name
        // The batch is captured at bind, so a tap reports the batch the row last showed.
        holder.itemView.setOnClickListener { listener.onBatchClicked(batch) }
    }

    override fun getItemCount() = items.size
}
