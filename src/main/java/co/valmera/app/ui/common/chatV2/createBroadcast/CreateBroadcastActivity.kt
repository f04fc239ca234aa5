/*
 * Builds its whole layout in code: a recipient count, a message box prefilled from
 * "extra_message", and a Send button. Send wraps the picked ChatUsers as Selectables with a text
 * Message and hands both to the presenter. onBroadcastSent is the only MessageView callback that
 * does anything here. Back passes the intent's audience lists back unchanged, with the message as
 * currently typed.
 */
package co.valmera.app.ui.common.chatV2.createBroadcast

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.GetBatchesModel
import co.valmera.app.data.model.chat.Message
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import composemessage.MessageView
import composemessage.Presenter
import javax.inject.Inject

/**
 * The broadcast to the recipients picked on SelectRecipientActivity (which opens it with request
 * code 101): how many it goes to, the message, and Send, which sends it to each picked recipient
 * (v2/chat/broadcast) and returns "extra_result_intent". Back returns the audience and the message
 * to the recipients screen, as that screen reads them ("extra_selected_items",
 * "extra_unselected_items", "extra_is_all_selected", "extra_message", "extra_attachment").
 */
class CreateBroadcastActivity : BaseActivity(), MessageView {

    @Inject
    lateinit var presenter: Presenter<MessageView>

    private lateinit var messageView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        // 16dp in pixels: at density 2.0 this gives 32.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        val count = TextView(this)
        // The count comes from its own extra, default 0, not from the size of the picked list.
        count.text = getString(R.string.broadcast_recipients_count, intent.getIntExtra("PARAM_SELECTED_COUNT", 0))
        layout.addView(count)
        messageView = EditText(this)
        // With an id the EditText keeps its text when the activity is recreated.
        messageView.id = R.id.etMessage
        messageView.hint = getString(R.string.chat_type_a_message)
        // A missing extra leaves the box empty.
        messageView.setText(intent.getStringExtra("extra_message"))
        layout.addView(messageView)
        val send = Button(this)
        send.id = R.id.btnSend
        send.text = getString(R.string.send)
        send.setOnClickListener { sendBroadcast() }
        layout.addView(send)
        setContentView(layout)
        title = getString(R.string.select_recipients)
    }

    private fun sendBroadcast() {
        // A missing list becomes an empty one and is still passed on. The text is not trimmed or
        // checked for empty.
        val recipients = ArrayList<Selectable>(intent.getParcelableArrayListExtra<ChatUser>("PARAM_SELECTED_LIST") ?: arrayListOf())
        val message = Message()
        message.message = messageView.text.toString()
        // Always a text message; the "extra_attachment" list is not included in what is sent.
        message.messageType = Message.MESSAGE_TYPE.TEXT.getName()
        presenter.sendBroadcastMessage(recipients, message)
    }

    override fun onBroadcastSent() {
        setResult(RESULT_OK, Intent().putExtra("extra_result_intent", true))
        finish()
    }

    /**
     * The batch, SMS and file callbacks are left empty because this screen only sends the
     * broadcast.
     */
    override fun onBatchesLoaded(list: ArrayList<BatchList>) {}

    override fun onSmsCountFetched(smsCountDetailModel: SmsCountDetailModel) {}

    override fun onSmsSent() {}

    override fun onBatchesFetched(getBatchesModel: GetBatchesModel) {}

    override fun onFilesSelected(unFiltered: ArrayList<Uri>, filtered: ArrayList<Uri>, type: String) {}

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Both paths return RESULT_OK, so the recipients screen tells them apart by the extras:
        // "extra_result_intent" after Send, the audience and message after Back.
        val selected: ArrayList<ChatUser> = intent.getParcelableArrayListExtra("PARAM_SELECTED_LIST") ?: arrayListOf()
        val unselected: ArrayList<ChatUser> = intent.getParcelableArrayListExtra("PARAM_UNSELECTED_LIST") ?: arrayListOf()
        val attachments: ArrayList<Attachment> = intent.getParcelableArrayListExtra("extra_attachment") ?: arrayListOf()
        setResult(RESULT_OK, Intent()
            .putParcelableArrayListExtra("extra_selected_items", selected)
            .putParcelableArrayListExtra("extra_unselected_items", unselected)
            .putExtra("extra_is_all_selected", intent.getBooleanExtra("PARAM_IS_ALL_SELECTED", false))
            .putExtra("extra_message", messageView.text.toString())
            .putParcelableArrayListExtra("extra_attachment", attachments))
        // Finishes directly instead of calling super, so the result set above is what the caller
        // gets.
        finish()
    }
}
