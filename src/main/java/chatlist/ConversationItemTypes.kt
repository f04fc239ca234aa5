package chatlist

import androidx.annotation.LayoutRes
import co.valmera.app.R

/**
 * How a ConversationAdapter draws its items: Chat as a small picture with the name under it (the
 * horizontal group rows), Group as a full row with the last message and unread count.
 */
sealed class ConversationItemTypes(@LayoutRes val layoutRes: Int) {
    class Chat : ConversationItemTypes(R.layout.item_conversation_chat)
    class Group : ConversationItemTypes(R.layout.item_conversation)
}
