package co.valmera.app.ui.common.chatV2.createBroadcast

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity

/**
 * The broadcast to the recipients picked on SelectRecipientActivity (missing in the first commit,
 * which opens it with request code 101): it shows how many it goes to and the message. The first
 * commit has no call that sends a broadcast, so back returns the audience and the message to the
 * recipients screen, as that screen reads them ("extra_selected_items", "extra_unselected_items",
 * "extra_is_all_selected", "extra_message", "extra_attachment").
 */
class CreateBroadcastActivity : BaseActivity() {

    private lateinit var messageView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        val count = TextView(this)
        count.text = getString(R.string.broadcast_recipients_count, intent.getIntExtra("PARAM_SELECTED_COUNT", 0))
        layout.addView(count)
        messageView = EditText(this)
        messageView.hint = getString(R.string.chat_type_a_message)
        messageView.setText(intent.getStringExtra("extra_message"))
        layout.addView(messageView)
        setContentView(layout)
        title = getString(R.string.select_recipients)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val selected: ArrayList<ChatUser> = intent.getParcelableArrayListExtra("PARAM_SELECTED_LIST") ?: arrayListOf()
        val unselected: ArrayList<ChatUser> = intent.getParcelableArrayListExtra("PARAM_UNSELECTED_LIST") ?: arrayListOf()
        val attachments: ArrayList<Attachment> = intent.getParcelableArrayListExtra("extra_attachment") ?: arrayListOf()
        setResult(RESULT_OK, Intent()
            .putParcelableArrayListExtra("extra_selected_items", selected)
            .putParcelableArrayListExtra("extra_unselected_items", unselected)
            .putExtra("extra_is_all_selected", intent.getBooleanExtra("PARAM_IS_ALL_SELECTED", false))
            .putExtra("extra_message", messageView.text.toString())
            .putParcelableArrayListExtra("extra_attachment", attachments))
        finish()
    }
}
