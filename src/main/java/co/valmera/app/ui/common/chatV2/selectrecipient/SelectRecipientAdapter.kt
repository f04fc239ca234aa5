/*
 * Holds the users and the selection state for a recipient picker that runs in one of two modes
 * fixed at construction. In single mode a tap only reports the user. In multi mode the selection
 * is kept either as a map of picked users or, after setAllSelected(true), as a map of users left
 * out; isChecked and the tap handler read whichever map applies. Users arrive through setItems, or
 * through addUsers followed by notifyFinished for paged loads. Count and select-all changes go to
 * the listener set by setItemActionListener.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.ChatUser
import databinding.ItemSelectRecipientBinding

/**
 * The users that can be picked. One at a time (a tap opens the chat with that user), or, when
 * multiSelect, several with check boxes: the picked ones, those picked before the screen opened,
 * and, with everyone picked, those left out.
 */
class SelectRecipientAdapter(
    private val context: Context,
    private val multiSelect: Boolean,
    private val type: String
) : RecyclerView.Adapter<SelectRecipientAdapter.Holder>() {

    interface ItemActionListener {
        fun onUserClicked(user: ChatUser)
        fun onCountChanged(count: Int)
        fun onSelectAllChanged(selectAll: Boolean)
    }

    /**
     * The three maps are keyed by userId, so a user appears at most once in each.
     */
    private val users = ArrayList<ChatUser>()
    /**
     * setSelectedUsers and setUnselectedUsers make the caller's map this field, so later taps
     * change that same map.
     */
    private var selectedUsers = HashMap<Int, ChatUser>()
    private var preselectedUsers = HashMap<Int, ChatUser>()
    private var unselectedUsers = HashMap<Int, ChatUser>()
    private var allSelected = false
    private var searchActive = false
    private var listener: ItemActionListener? = null

    fun setItems(items: ArrayList<ChatUser>) {
        users.clear()
        users.addAll(items)
        notifyDataSetChanged()
    }

    fun setItemActionListener(listener: ItemActionListener) {
        this.listener = listener
    }

    fun isMultiSelect(): Boolean = multiSelect

    fun getSelectedUsers(): HashMap<Int, ChatUser> = selectedUsers

    fun setSelectedUsers(map: HashMap<Int, ChatUser>) {
        selectedUsers = map
        listener?.onCountChanged(selectedUsers.size)
    }

    fun setPreselectedUsers(map: HashMap<Int, ChatUser>) {
        // Unlike the other setters, this keeps a copy of the map it is given.
        preselectedUsers = HashMap(map)
    }

    /** The picked users (with everyone picked: those shown that are not left out). */
    fun getSelectedItems(): HashMap<Int, ChatUser> {
        // Outside all-selected mode the picked map itself is returned, not a copy.
        if (!allSelected) return selectedUsers
        val items = HashMap<Int, ChatUser>()
        // With everyone picked the result is built from the loaded users minus those left out; 20
        // loaded with 3 left out gives 17.
        users.filter { !unselectedUsers.containsKey(it.userId) }.forEach { items[it.userId] = it }
        return items
    }

    fun getUnselectedUsers(): HashMap<Int, ChatUser> = unselectedUsers

    fun setUnselectedUsers(map: HashMap<Int, ChatUser>) {
        unselectedUsers = map
    }

    fun setAllSelected(all: Boolean) {
        allSelected = all
        // Leaving all-selected mode drops the left-out users; selectedUsers is left as it is.
        if (!all) unselectedUsers.clear()
        notifyDataSetChanged()
    }

    /** Picks (or unpicks) every user shown, and tells the screen. */
    fun setSelectAll(all: Boolean) {
        // This fills or empties selectedUsers and does not change allSelected, which only
        // setAllSelected sets.
        if (all) users.forEach { selectedUsers[it.userId] = it } else selectedUsers.clear()
        listener?.onSelectAllChanged(all)
        listener?.onCountChanged(selectedUsers.size)
        notifyDataSetChanged()
    }

    fun setSearchActive(active: Boolean) {
        searchActive = active
    }

    /** A first page replaces the users shown; a later one goes after them. */
    fun addUsers(isAppend: Boolean, list: ArrayList<ChatUser>) {
        // Nothing is redrawn here; notifyFinished redraws once the page is in.
        if (!isAppend) users.clear()
        users.addAll(list)
    }

    /** The page has been added: the list is drawn again. */
    fun notifyFinished() {
        notifyDataSetChanged()
    }

    fun resetSelection() {
        selectedUsers.clear()
        unselectedUsers.clear()
        listener?.onCountChanged(0)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemSelectRecipientBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * In all-selected mode a row is checked unless the user was left out; otherwise it is checked
     * only when the user was picked.
     */
    private fun isChecked(user: ChatUser): Boolean =
        if (allSelected) !unselectedUsers.containsKey(user.userId) else selectedUsers.containsKey(user.userId)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        holder.binding.tvName.text = user.name
        holder.binding.tvSubName.text = user.subName
        holder.binding.tvSubName.visibility = if (TextUtils.isEmpty(user.subName)) View.GONE else View.VISIBLE
        holder.binding.cbSelect.visibility = if (multiSelect) View.VISIBLE else View.GONE
        holder.binding.cbSelect.isChecked = isChecked(user)
        holder.binding.root.setOnClickListener {
            if (!multiSelect) {
                listener?.onUserClicked(user)
                return@setOnClickListener
            }
            // In all-selected mode a tap toggles the user in the left-out map instead of the
            // picked one.
            if (allSelected) {
                if (unselectedUsers.containsKey(user.userId)) unselectedUsers.remove(user.userId)
                else unselectedUsers[user.userId] = user
            } else if (selectedUsers.containsKey(user.userId)) {
                selectedUsers.remove(user.userId)
            } else {
                selectedUsers[user.userId] = user
            }
            // The reported count in all-selected mode is loaded users less those left out, so 20
            // and 3 give 17; otherwise it is the number picked.
            listener?.onCountChanged(if (allSelected) users.size - unselectedUsers.size else selectedUsers.size)
            // adapterPosition is read at tap time, so the redraw targets the row's current
            // position.
            notifyItemChanged(holder.adapterPosition)
        }
    }

    class Holder(val binding: ItemSelectRecipientBinding) : RecyclerView.ViewHolder(binding.root)
}
