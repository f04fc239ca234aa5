package co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R

/** A homework's edit screen: it is not in the project, so it says so. */
class EditHomeworkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.homework_screen_not_available)
        })
    }
}
