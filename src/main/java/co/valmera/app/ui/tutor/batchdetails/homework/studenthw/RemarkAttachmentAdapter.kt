/*
 * Shows attachments as rows with each file's name, or its URL when the name is null. A remove icon
 * shows only when the adapter is removable and not read-only. A tap on that icon hands the row's
 * attachment to the listener given to setOnRemoveListener; with no listener set, the tap does
 * nothing. updateItem swaps one entry in place and redraws only that row.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notices.history.Attachment
import databinding.ItemHomeworkAttachmentBinding
import mvp.StudentHwPresenter

/** The files of a tutor's remarks of one kind (images, documents or recordings), each removable. */
class RemarkAttachmentAdapter(
    private val context: Context,
    private val attachments: ArrayList<Attachment>,
    private val presenter: StudentHwPresenter<*>,
    private val readOnly: Boolean,
    private val removable: Boolean
) : RecyclerView.Adapter<RemarkAttachmentAdapter.Holder>() {

    private var onRemove: ((Attachment) -> Unit)? = null

    class Holder(val binding: ItemHomeworkAttachmentBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnRemoveListener(listener: (Attachment) -> Unit) {
        onRemove = listener
    }

    /**
     * index must lie within the current list; assigning to an ArrayList position outside it throws
     * IndexOutOfBoundsException.
     */
    fun updateItem(index: Int, attachment: Attachment) {
        attachments[index] = attachment
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHomeworkAttachmentBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val attachment = attachments[position]
        holder.binding.tvFileName.text = attachment.fileName ?: attachment.url
        holder.binding.ivRemove.visibility = if (removable && !readOnly) View.VISIBLE else View.GONE
        // The listener is read when the icon is tapped, not when the row is bound, so a listener
        // set after binding still gets the tap.
        holder.binding.ivRemove.setOnClickListener { onRemove?.invoke(attachment) }
    }

    override fun getItemCount() = attachments.size
}
