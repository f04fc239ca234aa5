/*
 * onCreate wires the list and input, then reads the intent and takes one of three paths: load the
 * conversation and its newest page, ask the presenter to find a conversation with the person, or
 * show the empty state. The presenter answers through the ChatWindowView callbacks.
 * showConversation stores the conversation and its id, showMessages fills the adapter, and
 * updateMessage receives a locally built message to show and then upload or send. conversation and
 * conversationId are shared state read by the menu, report, mute, refresh and mark-as-read paths;
 * all of them do nothing while the id is null. File uploads run in a CompositeDisposable that is
 * disposed in onDestroy before the presenter detaches.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.ui.base.BaseActivity
import constants.AppConstants
import databinding.ActivityChatWindowBinding
import droidninja.filepicker.FilePickerActivity
import droidninja.filepicker.FilePickerBuilder
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody
import utils.FileUtils2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

/**
 * The conversation window (ChatWindowPresenter's view), opened from the chat list with the
 * conversation ("Conversation_Parcel", "PARAM_CONVERSATION_ID", "PARAM_IS_ONLINE") or from a
 * profile or recipient with only the person ("Participant_Parcel"): its messages, newest last, a
 * box to send one (or a file), and mute, report and leave. A message in a conversation that does
 * not exist yet starts it (startConversation); the code has no call that sends a later message, so
 * such a message stays on this screen as not sent.
 */
class ChatWindowActivity : BaseActivity(), ChatWindowView, ChatMessagesAdapter.Listener {

    private lateinit var binding: ActivityChatWindowBinding

    @Inject
    lateinit var presenter: ChatWindowPresenter<ChatWindowView>

    /**
     * Built at construction with this activity as its Listener, so long presses and attachment
     * taps land here.
     */
    private val adapter = ChatMessagesAdapter(this)
    private val uploads = CompositeDisposable()
    /**
     * Null until a conversation is known; while null, mute and report stay hidden.
     */
    private var conversationId: String? = null
    private var conversation: Conversation? = null
    /**
     * showConversation can run more than once (showProgress fetches the conversation again), so
     * participants are requested only on the first group showing.
     */
    private var participantsLoaded = false
    /** The message being reported, or null when the whole conversation is. */
    private var reportedMessageId: String? = null
    /**
     * Kept so updateMenu can reach the items; null before onCreateOptionsMenu, in which case
     * updateMenu does nothing.
     */
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatWindowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Injection fills presenter, so it must come before onAttach and every later presenter
        // call.
        activityComponent?.inject(this)
        presenter.onAttach(this)

        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.adapter = adapter
        binding.btnSend.setOnClickListener { sendMessage() }
        binding.ivAttach.setOnClickListener { FilePickerBuilder.instance.setMaxCount(1).pickPhoto(this) }

        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel")
        // Given before any load so the presenter knows the other person when a first message has
        // to start a conversation; the value may be null.
        presenter.setParticipant(participant)
        conversation = intent.getParcelableExtra("Conversation_Parcel")
        // An explicit id extra takes precedence over the id inside the conversation parcel.
        conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID") ?: conversation?.conversationId
        supportActionBar?.title = conversation?.conversationName ?: participant?.name ?: ""
        if (intent.getBooleanExtra("PARAM_IS_ONLINE", false)) {
            supportActionBar?.subtitle = getString(R.string.online)
        }
        conversation?.let { presenter.setConversation(it) }

        val id = conversationId
        if (id != null) {
            presenter.loadConversation(id)
            // Passing true with a null last id asks for the newest page and replaces the list.
            presenter.loadMessages(true, id, null)
        } else if (participant != null && participant.userId > 0) {
            // No conversation given: the backend says whether there is one with this person.
            presenter.findConversation(participant.userId)
        } else {
            showEmptyState()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat_window, menu)
        this.menu = menu
        updateMenu()
        return true
    }

    /**
     * Runs only from onCreateOptionsMenu; showConversation reaches it by invalidating the menu.
     * Leave shows only for a group not already left, and a null conversation counts as not left.
     */
    private fun updateMenu() {
        val menu = menu ?: return
        val current = conversation
        menu.findItem(R.id.action_mute)?.let {
            it.isVisible = conversationId != null
            it.title = getString(if (current?.isMute == 1) R.string.chat_unmute else R.string.chat_mute)
        }
        menu.findItem(R.id.action_report)?.isVisible = conversationId != null
        menu.findItem(R.id.action_leave)?.isVisible = presenter.isGroup() && current?.hasLeft != 1
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = conversationId
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // isMute 1 sends 0; any other value, including a missing conversation, sends 1.
            R.id.action_mute -> if (id != null) presenter.updateMuteStatus(id, if (conversation?.isMute == 1) 0 else 1)
            R.id.action_report -> {
                // Cleared so the report covers the whole conversation; the reasons come back in
                // showReportResult.
                reportedMessageId = null
                presenter.loadReportReasons()
            }
            R.id.action_leave -> if (id != null) presenter.leaveGroup(id)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** An empty message is not sent. */
    private fun sendMessage() {
        // Trimmed, so whitespace-only input counts as empty and the trimmed text is what is sent.
        val text = getMessageText().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.chat_empty_message, Toast.LENGTH_SHORT).show()
            return
        }
        presenter.prepareMessage(null, 0, text, false, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FilePickerBuilder.REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Only the first picked photo is used. Nothing happens if none came back or its path
            // cannot be resolved.
            val uri = data?.getParcelableArrayListExtra<Uri>(FilePickerActivity.SELECTED_PHOTOS)?.firstOrNull() ?: return
            val path = FileUtils2.getPath(this, uri.toString()) ?: return
            // The typed text goes with the file untrimmed and may be empty.
            presenter.prepareMessage(File(path), 1, getMessageText(), false, null)
        }
    }

    override fun updateMessage(modifiedMessage: MessageV2) {
        // Cleared here rather than in sendMessage, so the text stays in the box until the
        // presenter hands back the built message.
        binding.etMessage.setText("")
        hideEmptyState()
        adapter.addOrReplace(modifiedMessage)
        scrollToBottom()
        // A local path means the file is not uploaded yet. Starting a conversation waits for the
        // upload so it can carry the URL.
        val localPath = modifiedMessage.messageAttachmentLocalPath
        if (localPath != null) {
            upload(modifiedMessage, File(localPath))
        } else if (presenter.getConversation2() == null) {
            presenter.startConversation(modifiedMessage.messageText, null, modifiedMessage, -1, -1)
        }
    }

    /** Sends the file to the backend; the message then shows its url, and starts the conversation if there is none yet. */
    private fun upload(message: MessageV2, file: File) {
        // Sends the whole file as a raw octet-stream body.
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        uploads.add(dataManager.uploadFile(dataManager.getAccessToken(), file.name, dataManager.getTutorId(), body)
            .subscribeOn(presenter.schedulerProvider.io())
            .observeOn(presenter.schedulerProvider.ui())
            .subscribe({ response: co.valmera.app.data.model.upload.FileUploadModel ->
                val url = response.data?.url
                // Same object, so addOrReplace finds the row by identity. With a URL the label
                // becomes the file name; if the response had no URL the row keeps its uploading
                // label.
                message.messageAttachmentUrl = url
                adapter.addOrReplace(message)
                if (presenter.getConversation2() == null) {
                    presenter.startConversation(message.messageText, url, message, -1, -1)
                }
            }, {
                // On failure the message stays in the list with only its local path, still
                // labelled as uploading.
                showError(getString(R.string.chat_upload_failed))
            }))
    }

    override fun onMessageLongClicked(message: MessageV2) {
        // Both ids are needed for delete or report, so long presses are ignored before a
        // conversation exists and on unsent messages.
        val id = conversationId ?: return
        val messageId = message.messageId ?: return
        val own = message.userId == presenter.getSignedInUserId()
        // Own messages offer delete at index 0 and report at 1; others offer only report at 0.
        // Both report cases fall to the else branch.
        val options = if (own) arrayOf(getString(R.string.chat_delete_message), getString(R.string.chat_report))
        else arrayOf(getString(R.string.chat_report))
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                if (own && which == 0) {
                    presenter.deleteMessages(id, arrayListOf(messageId))
                } else {
                    reportedMessageId = messageId
                    presenter.loadReportReasons()
                }
            }
            .show()
    }

    override fun onAttachmentClicked(message: MessageV2) {
        presenter.openAttachment(message)
    }

    override fun showConversation(conversation: Conversation) {
        this.conversation = conversation
        // The server's id replaces whatever came from the intent.
        conversationId = conversation.conversationId
        presenter.setConversation(conversation)
        supportActionBar?.title = conversation.conversationName
        val left = conversation.hasLeft == 1
        // A left conversation hides the input and shows the notice instead.
        binding.llInput.visibility = if (left) View.GONE else View.VISIBLE
        binding.tvLeft.visibility = if (left) View.VISIBLE else View.GONE
        // Participants load only for a group that is not left, and only once.
        if (conversation.conversationType == AppConstants.ConversationType.GROUP.value && !participantsLoaded && !left) {
            participantsLoaded = true
            presenter.loadParticipants(conversation.conversationId)
        }
        // Rebuilds the menu so mute title and leave visibility follow the new state.
        invalidateOptionsMenu()
    }

    override fun showChatUsers(chatUsersList: List<ChatUser>) {
        // Replaces any "online" subtitle. A null name leaves an empty entry, e.g. "A, , B".
        supportActionBar?.subtitle = chatUsersList.joinToString(", ") { it.name ?: "" }
    }

    override fun showReportResult(reportChatModel: ReportChatModel) {
        // No dialog appears when the response carries no reasons.
        val reasons = reportChatModel.reasons ?: return
        AlertDialog.Builder(this)
            .setTitle(reportChatModel.title)
            .setItems(reasons.map { it.text }.toTypedArray()) { _, which ->
                val reason = reasons[which]
                // reportedMessageId is null for a whole-conversation report, or the long-pressed
                // message's id.
                presenter.reportAbuse(ReportAbusiveChat(conversationId, reportedMessageId, reason.id, reason.text))
            }
            .show()
    }

    override fun showApiResponse(baseResponseModel: BaseResponseModel) {
        hideProgress()
        Toast.makeText(this, baseResponseModel.message, Toast.LENGTH_LONG).show()
    }

    override fun showMessages(clearList: Boolean, messages: ArrayList<MessageV2>) {
        // true replaces the list with the newest page; false puts an older page in front and
        // leaves the scroll position alone.
        if (clearList) adapter.setMessages(messages) else adapter.addOlder(messages)
        if (adapter.itemCount == 0) showEmptyState() else hideEmptyState()
        if (clearList) scrollToBottom()
        val last = messages.lastOrNull()?.messageId
        // Marks read only after a fresh newest page whose last message has a server id.
        if (clearList && last != null) conversationId?.let { presenter.markAsRead(it) }
    }

    override fun addMessage(message: MessageV2) {
        adapter.addOrReplace(message)
        hideEmptyState()
        scrollToBottom()
    }

    /** type: what changed (1 conversation deleted, 2 messages deleted, 3 cleared, 4 mute); number: its new value. */
    override fun onMessageRangeChanged(to: Int, number: Int) {
        when (to) {
            1 -> {
                // Returns the deleted conversation's id to the opener before closing.
                setResult(Activity.RESULT_OK, Intent().putExtra("PARAM_CONVERSATION_ID", conversationId))
                finish()
            }
            2 -> {
                Toast.makeText(this, R.string.chat_message_deleted, Toast.LENGTH_SHORT).show()
                // Reloads the newest page so the deleted messages disappear.
                refreshChat()
            }
            4 -> Toast.makeText(this, if (number == 1) R.string.chat_muted else R.string.chat_unmuted, Toast.LENGTH_SHORT).show()
        }
    }

    override fun clearMessages() {
        // Empties the list without showing the empty state.
        adapter.setMessages(arrayListOf())
    }

    override fun showEmptyState() {
        binding.tvEmpty.visibility = View.VISIBLE
    }

    override fun hideEmptyState() {
        binding.tvEmpty.visibility = View.GONE
    }

    override fun getMessageText(): String = binding.etMessage.text.toString()

    /** The presenter stamps a new message with this: the time now, as the backend writes times. */
    override fun getSearchQuery(): String {
        // Locale.US keeps ASCII digits on any device, and UTC matches the literal 'Z' in the
        // pattern the adapter parses.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    override fun scrollToBottom() {
        // The guard avoids scrolling to position -1 on an empty list.
        if (adapter.itemCount > 0) binding.rvMessages.scrollToPosition(adapter.itemCount - 1)
    }

    /** Shown after leaving a group, while the conversation is fetched again to show that it was left. */
    override fun showProgress() {
        showLoading()
        // With no id only the loading indicator appears.
        conversationId?.let { presenter.loadConversation(it) }
    }

    override fun setRefreshing(state: Boolean) {
        if (state) showLoading() else hideProgress()
    }

    override fun showError(message: String?) {
        showErrorMessage(message)
    }

    override fun getActivity(): BaseActivity = this

    override fun showPinnedMessage(pinnedMessageDetails: PinnedMessageDetails) {
        binding.tvPinned.visibility = View.VISIBLE
        binding.tvPinned.text = pinnedMessageDetails.messageText
    }

    override fun onMessageAction(type: Int, searchText: String, status: String) {
        // Only searchText is shown; type and status are not read.
        Toast.makeText(this, searchText, Toast.LENGTH_SHORT).show()
    }

    override fun refreshChat() {
        // Reloads the newest page and replaces the list; does nothing without an id.
        conversationId?.let { presenter.loadMessages(true, it, null) }
    }

    override fun isNetworkConnected(): Boolean = isOnline()

    override fun showErrorMessage(resId: Int) {
        showErrorMessage(getString(resId))
    }

    /** Keeps the newest message shown as the last one seen in this conversation. */
    override fun markAsRead(chatId: String) {
        // Does nothing when no message shown has a server id.
        adapter.lastMessageId()?.let { presenter.updateMessageStatus(chatId, it) }
    }

    override fun onBackPressed() {
        // The chat list refreshes this conversation's row.
        setResult(Activity.RESULT_OK, Intent()
            .putExtra("EXT_TO_UPDATE_CONVERSTAION", true)
            .putExtra("PARAM_CONVERSATION_ID", conversationId))
        // The result is set before super finishes the activity, so the opener receives it.
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Upload callbacks are cut off before the presenter detaches, so none touches this screen
        // afterwards.
        uploads.dispose()
        presenter.onDetach()
        super.onDestroy()
    }
}
