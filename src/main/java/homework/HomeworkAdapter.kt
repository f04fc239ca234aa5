/*
 * Binds each AssignmentDetail of a list that the owner fills and notifies to one row of
 * ItemHomeworkBinding views.
 */
package homework

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.homework.AssignmentDetail
import databinding.ItemHomeworkBinding
import utils.DateUtils

/** Rows of homework: topic, due date and state; a tap goes to onClick when one is given. */
class HomeworkAdapter(
    private val homework: List<AssignmentDetail>,
    private val onClick: ((AssignmentDetail) -> Unit)? = null
) : RecyclerView.Adapter<HomeworkAdapter.Holder>() {

    class Holder(val item: ItemHomeworkBinding) : RecyclerView.ViewHolder(item.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHomeworkBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = homework[position]
        holder.item.tvHomeworkTopic.text = item.topic
        /**
         * A submissionDate of -1 means no due date and leaves the field blank; any other value
         * goes through DateUtils.formatDate.
         */
        holder.item.tvHomeworkDue.text = if (item.submissionDate != -1L) DateUtils.formatDate(item.submissionDate) else ""
        holder.item.tvHomeworkStatus.text = item.status
        /**
         * Each bind sets a fresh listener for the row's current item, so a recycled row opens the
         * right homework; with no onClick no listener is set.
         */
        onClick?.let { click -> holder.item.root.setOnClickListener { click(item) } }
    }

    override fun getItemCount() = homework.size
}
