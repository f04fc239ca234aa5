/*
 * Binds a list of conversations to rows whose layout comes from the item type, and applies live
 * changes to them. The adapter works directly on the list it is given: each change edits that list
 * in place and then sends the narrowest RecyclerView notification. Socket events find their row by
 * conversation id and are dropped when it is not listed. Typing state is kept in a separate map
 * that overrides the last message while a name is present.
 */
package chatlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import co.valmera.app.R;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent;
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent;
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent;
import helpers.ImageLoader;

/**
 * The chat list's conversations: name, picture, last message (or who is typing), unread count and
 * online dot, kept up to date from the socket events.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    /** Told when a conversation is tapped. */
    public interface Listener {
        void onConversationClicked(Conversation conversation);
    }

    private final Context context;
    /**
     * The caller's own list is kept and edited in place, so the caller sees every change.
     */
    private final ArrayList<Conversation> conversations;
    private final Listener listener;
    private final ConversationItemTypes itemType;
    /** Who is typing, by conversation id. */
    private final HashMap<String, String> typing = new HashMap<>();

    public ConversationAdapter(Context context, ArrayList<Conversation> conversations, Listener listener,
                               ConversationItemTypes itemType) {
        this.context = context;
        this.conversations = conversations;
        this.listener = listener;
        this.itemType = itemType;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the item type's layout, so the rows have no other view types.
        return new ConversationViewHolder(LayoutInflater.from(context).inflate(itemType.getLayoutRes(), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        Conversation conversation = conversations.get(position);
        holder.tvName.setText(conversation.getConversationName());
        ImageLoader.loadImage(holder.ivImage, conversation.getConversationImage());
        holder.ivOnline.setVisibility(conversation.isOnline() == 1 ? View.VISIBLE : View.GONE);
        // The null checks cover layouts without these views (see ConversationViewHolder).
        if (holder.tvLastMessage != null) {
            String typist = typing.get(conversation.getConversationId());
            if (typist != null) {
                holder.tvLastMessage.setText(context.getString(R.string.is_typing, typist));
            } else {
                Conversation.LastMessageDetails last = conversation.getLastMessageDetails();
                // A conversation with no last message shows an empty line.
                holder.tvLastMessage.setText(last == null ? "" : last.getLastMessage());
            }
        }
        if (holder.tvUnreadCount != null) {
            // A count of 0 hides the badge.
            holder.tvUnreadCount.setVisibility(conversation.getUnreadMessageCount() > 0 ? View.VISIBLE : View.GONE);
            holder.tvUnreadCount.setText(String.valueOf(conversation.getUnreadMessageCount()));
        }
        holder.itemView.setOnClickListener(v -> {
            // The badge is cleared on this row before the listener hears of the tap.
            conversation.setUnreadMessageCount(0);
            notifyItemChanged(holder.getAdapterPosition());
            listener.onConversationClicked(conversation);
        });
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    public void clear() {
        // This empties the caller's list too, along with any typing names.
        conversations.clear();
        typing.clear();
        notifyDataSetChanged();
    }

    public void addConversations(ArrayList<Conversation> list) {
        if (list == null || list.isEmpty()) return;
        // Example: with 20 rows and 20 new ones, rows 20 to 39 are reported as inserted.
        int start = conversations.size();
        conversations.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    private int indexOf(String conversationId) {
        for (int i = 0; i < conversations.size(); i++) {
            // Conversations without an id never match, and looking up a null id returns -1.
            if (conversations.get(i).getConversationId() != null
                    && conversations.get(i).getConversationId().equals(conversationId)) {
                return i;
            }
        }
        return -1;
    }

    /** Replaces the conversation with the same id; one that is not listed is left out. */
    public void updateConversation(Conversation conversation) {
        int index = indexOf(conversation.getConversationId());
        if (index == -1) return;
        conversations.set(index, conversation);
        notifyItemChanged(index);
    }

    /**
     * Moves the conversation to the top, replacing the listed one with the same id. The one that is
     * open (selectedConversationId) keeps no unread count.
     */
    public void addOrUpdateConversation(Conversation conversation, String selectedConversationId) {
        if (conversation.getConversationId() != null && conversation.getConversationId().equals(selectedConversationId)) {
            conversation.setUnreadMessageCount(0);
        }
        // A conversation that is not listed yet is still inserted at the top.
        int index = indexOf(conversation.getConversationId());
        if (index != -1) {
            conversations.remove(index);
            // The removal is reported before the insert, so the old row and the new top row
            // animate separately.
            notifyItemRemoved(index);
        }
        conversations.add(0, conversation);
        notifyItemInserted(0);
    }

    public void removeConversation(String conversationId) {
        int index = indexOf(conversationId);
        if (index == -1) return;
        conversations.remove(index);
        notifyItemRemoved(index);
    }

    /** A new message: it becomes the last message, the unread count goes up and the row moves to the top. */
    public void onMessageReceived(MessageSocketEvent event) {
        int index = indexOf(event.getConversationId());
        // A message for an unlisted conversation is dropped, not added.
        if (index == -1) return;
        Conversation conversation = conversations.remove(index);
        conversation.setLastMessageDetails(new Conversation.LastMessageDetails(event.getMessageId(),
                event.getMessage(), event.getCreatedBy(), event.getCreatedAt()));
        conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
        // Clears the typing note, so the row shows the new message.
        typing.remove(event.getConversationId());
        conversations.add(0, conversation);
        // Example: a message for row 5 moves that row to 0. The change notification that follows
        // rebinds it, because a move alone does not redraw its content.
        notifyItemMoved(index, 0);
        notifyItemChanged(0);
    }

    public void updateOnlineStatus(OnlineOfflineSocketEvent event) {
        int index = indexOf(event.getConversationId());
        if (index == -1) return;
        conversations.get(index).setOnline(event.isOnline());
        notifyItemChanged(index);
    }

    /** Shows "name is typing…" in place of the last message, or the last message again. */
    public void setTyping(TypingSocketEvent event, boolean isTyping) {
        // A null event is ignored, and so is an unlisted conversation.
        if (event == null) return;
        int index = indexOf(event.getConversationId());
        if (index == -1) return;
        if (isTyping) {
            // The stored name fills R.string.is_typing the next time this row binds.
            typing.put(event.getConversationId(), event.getName());
        } else {
            typing.remove(event.getConversationId());
        }
        notifyItemChanged(index);
    }

    /** A conversation's row; the Chat items have no last message or unread count. */
    static class ConversationViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final ImageView ivImage;
        final View ivOnline;
        final TextView tvLastMessage;
        /**
         * findViewById returns null when the layout has no such view, which is why the adapter
         * checks these fields.
         */
        final TextView tvUnreadCount;

        ConversationViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvConversationName);
            ivImage = itemView.findViewById(R.id.ivConversationImage);
            ivOnline = itemView.findViewById(R.id.ivOnline);
            tvLastMessage = itemView.findViewById(R.id.tvLastMessage);
            tvUnreadCount = itemView.findViewById(R.id.tvUnreadCount);
        }
    }
}
