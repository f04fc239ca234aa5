package co.valmera.app.ui.common.chat.chatwindow

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.data.model.chat.DbParticipant
import utils.ImageLoader

/**
 * The conversation with a participant ("Participant_Parcel"): for now it shows who the
 * conversation is with; the chat area brings the messages.
 */
class ChatWindowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel")
        title = participant?.name ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val density = resources.displayMetrics.density
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt())
        val image = ImageView(this)
        layout.addView(image, LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()))
        val name = TextView(this)
        name.text = participant?.name ?: ""
        name.setPadding((16 * density).toInt(), 0, 0, 0)
        layout.addView(name)
        setContentView(layout)
        ImageLoader.load(image, participant?.imageUrl, participant?.name)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
