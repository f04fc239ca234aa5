package app.userprofile.batch

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import databinding.LayoutUserProfileBatchItemBinding

/**
 * A batch of a profile's Batches tab: its name and the student's progress in it; tapping a measure
 * tells the callback (onAction with its type, label, count and value). While the tab edits
 * (selectable) the row offers to remove the student from the batch (ACTION_REMOVE, with the
 * batch's name and code).
 */
class BatchProgressViewHolder(itemView: View, private val selectable: Boolean) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

    private val binding = LayoutUserProfileBatchItemBinding.bind(itemView)
    private val name: TextView = binding.tvBatchProgressName
    private val progress: LinearLayout = binding.llBatchProgress
    private val remove: Button = binding.btnBatchProgressRemove

    fun bind(model: BatchProgressModel, callback: BatchProgressAdapter.BatchActionCallback?) {
        name.text = model.batchName
        progress.removeAllViews()
        model.progress.orEmpty().forEach { item ->
            val row = TextView(itemView.context)
            row.text = itemView.context.getString(R.string.batch_progress_item, item.label, item.value)
            row.setPadding(0, 4, 0, 4)
            row.setOnClickListener { callback?.onAction(item.type, item.label ?: "", item.count, item.value ?: "") }
            progress.addView(row)
        }
        remove.visibility = if (selectable) View.VISIBLE else View.GONE
        remove.setOnClickListener {
            callback?.onAction(ACTION_REMOVE, model.batchName ?: "", model.batchId, model.batchCode ?: "")
        }
    }

    companion object {
        /** The action of the edit mode: remove the student from the batch. */
        const val ACTION_REMOVE = -1
    }
}
