package co.valmera.app.ui.common.videostore.subjectiveTest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment

/**
 * The answer sheets added: each file's name, a remove button, and a retry for one that failed to
 * upload (asking for storage first when it is not granted).
 */
class AttachmentAdapter(private var attachments: ArrayList<Attachment>) :
    RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {

    interface AttachmentListener {
        fun onAttachmentRemoved(attachment: Attachment)
        fun onRefreshRequested()
    }

    private var listener: AttachmentListener? = null
    private var storageGranted = true

    fun setAttachmentListener(listener: AttachmentListener) {
        this.listener = listener
    }

    fun setStorageGranted(granted: Boolean) {
        storageGranted = granted
        notifyDataSetChanged()
    }

    /** Shows the screen's own list: a removal there, or a refreshed item here, is seen by both. */
    fun updateAttachments(list: ArrayList<Attachment>) {
        attachments = list
        notifyDataSetChanged()
    }

    /** The item at the position, as uploaded (with its url) or failed. */
    fun refreshItem(position: Int, attachment: Attachment) {
        if (position !in attachments.indices) return
        attachments[position] = attachment
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_answer_sheet, parent, false)
    )

    override fun getItemCount() = attachments.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attachment = attachments[position]
        holder.name.text = attachment.fileName
        // A file that failed to upload (2), or one that cannot be read without storage, offers a retry.
        holder.retry.visibility = if (attachment.isUploaded == 2 || !storageGranted) View.VISIBLE else View.GONE
        holder.retry.setOnClickListener { listener?.onRefreshRequested() }
        holder.remove.setOnClickListener { listener?.onAttachmentRemoved(attachment) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_file_name)!!
        val retry: View = view.findViewById(R.id.tv_retry)!!
        val remove: View = view.findViewById(R.id.iv_remove)!!
    }
}
