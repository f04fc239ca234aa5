package co.valmera.app.ui.tutor.batchTimings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R

/** A batch's timings as a weekly list (the calendar screen, BatchTimingsWithCalender, is the one the app opens): its screen is not in the project yet, so it says so. */
class BatchTimingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.batch_screen_not_available)
        })
    }
}
