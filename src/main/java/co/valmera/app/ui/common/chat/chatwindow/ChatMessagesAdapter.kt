/*
 * Keeps one mutable list of MessageV2 that the chat window fills. setMessages replaces the whole
 * list, addOlder puts an older page in front, and addOrReplace updates or appends one message.
 * onBindViewHolder draws each row: sender, text, an attachment label for type 2 messages, and time
 * with status. Long presses and attachment taps go back through Listener. lastMessageId gives the
 * window the id it uses to mark the conversation read.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.data.model.chatV2.MessageV2
import databinding.ItemChatMessageBinding
import helpers.DateTimeFormatter

/** The chat window's messages, oldest first: sender, text, attachment, time and status. */
class ChatMessagesAdapter(private val listener: Listener) : RecyclerView.Adapter<ChatMessagesAdapter.Holder>() {

    interface Listener {
        fun onMessageLongClicked(message: MessageV2)
        fun onAttachmentClicked(message: MessageV2)
    }

    /**
     * List index equals adapter position; index 0 is the oldest message.
     */
    private val messages = ArrayList<MessageV2>()

    fun setMessages(list: List<MessageV2>) {
        messages.clear()
        messages.addAll(list)
        notifyDataSetChanged()
    }

    /** An older page goes before the messages shown. */
    fun addOlder(list: List<MessageV2>) {
        // Inserting at 0 shifts every position, so the whole set is redrawn rather than just a
        // range.
        messages.addAll(0, list)
        notifyDataSetChanged()
    }

    /** The same message (the same object, or the same server id) is shown again; another one goes last. */
    fun addOrReplace(message: MessageV2) {
        // Identity finds a locally built message that has no server id yet, so its row is updated
        // in place. The null check stops two messages that both lack an id from matching each
        // other, so a second unsent message is appended, not swapped in.
        val index = messages.indexOfFirst { it === message || (it.messageId != null && it.messageId == message.messageId) }
        if (index >= 0) {
            messages[index] = message
            notifyItemChanged(index)
        } else {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
        }
    }

    /**
     * Skips trailing messages without a server id, such as unsent ones. Returns null when the list
     * is empty or no message has an id.
     */
    fun lastMessageId(): String? = messages.lastOrNull { it.messageId != null }?.messageId

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        val context = holder.binding.root.context
        holder.binding.tvSender.text = message.userName
        holder.binding.tvMessage.text = message.messageText
        val attachment = message.messageAttachmentUrl ?: message.messageAttachmentLocalPath
        // The URL is preferred over the local path. With only a local path the label reads as
        // uploading. Once a URL exists it shows the part after the last '/', e.g.
        // ".../files/notes.pdf" gives "notes.pdf".
        if (message.messageType == 2 && attachment != null) {
            holder.binding.tvAttachment.visibility = View.VISIBLE
            holder.binding.tvAttachment.text = if (message.messageAttachmentUrl == null)
                context.getString(R.string.chat_attachment_uploading) else attachment.substringAfterLast('/')
            holder.binding.tvAttachment.setOnClickListener { listener.onAttachmentClicked(message) }
        } else {
            // Holders are reused, so a row that showed an attachment must be hidden again here.
            holder.binding.tvAttachment.visibility = View.GONE
        }
        val status = when (MessageStatus.of(message.messageStatus)) {
            MessageStatus.NOT_SENT -> R.string.chat_status_not_sent
            MessageStatus.SENT -> R.string.chat_status_sent
            MessageStatus.DELIVERED -> R.string.chat_status_delivered
            MessageStatus.READ -> R.string.chat_status_read
        }
        // When the formatter returns an empty string only the status is shown; otherwise the row
        // reads like "09:05 PM · Read".
        val time = DateTimeFormatter.formatDate(message.messageTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "hh:mm a")
        holder.binding.tvStatus.text = if (time.isEmpty()) context.getString(status) else "$time · ${context.getString(status)}"
        holder.binding.root.setOnLongClickListener {
            listener.onMessageLongClicked(message)
            // Returning true consumes the long press so no normal click follows.
            true
        }
    }

    class Holder(val binding: ItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)
}
