/*
 * Lists attachments by file name in a RecyclerView, each row with a remove button.
 * onBindViewHolder takes the label from the local path or, for uploaded attachments, from the file
 * name or url. The button shows while the adapter is removable or editMode is on, and a tap
 * reports the row's attachment to the listener set through setOnRemoveListener.
 */
package co.valmera.app.ui.tutor.composemessage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment

/**
 * A message's or notice's attachments by name: picked files (their local path) or uploaded ones
 * (isUploaded: their file name or url). Removable rows (or any row in edit mode) have a remove
 * button that tells the listener.
 */
class AttachmentAdapter(
    private val context: Context,
    private val attachments: ArrayList<Attachment>,
    private val presenter: Any?,
    private val isUploaded: Boolean,
    private val removable: Boolean
) : RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {

    fun interface OnRemoveListener {
        fun onRemove(attachment: Attachment)
    }

    private var removeListener: OnRemoveListener? = null
    private var editMode = false

    fun setOnRemoveListener(listener: OnRemoveListener) {
        removeListener = listener
    }

    /**
     * Rebinds all rows so that each remove button's visibility follows the new mode.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_attachment_name)!!
        val remove: ImageView = view.findViewById(R.id.iv_remove_attachment)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message_attachment, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attachment = attachments[position]
        // Uploaded attachments, or ones with no local path, show fileName and fall back to url;
        // the others show localPath.
        val label = if (isUploaded || attachment.localPath == null) attachment.fileName ?: attachment.url else attachment.localPath
        // Keeps only the part after the last slash, so "docs/notes.pdf" becomes "notes.pdf". A
        // label with no slash shows whole, and a null label leaves the text empty.
        holder.name.text = label?.substringAfterLast("/")
        holder.remove.visibility = if (removable || editMode) View.VISIBLE else View.GONE
        holder.remove.setOnClickListener {
            // Reads the position at tap time, not bind time, so the listener gets the row's
            // current attachment. NO_POSITION means the row is leaving, and the tap is dropped.
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) removeListener?.onRemove(attachments[at])
        }
    }

    override fun getItemCount(): Int = attachments.size
}
