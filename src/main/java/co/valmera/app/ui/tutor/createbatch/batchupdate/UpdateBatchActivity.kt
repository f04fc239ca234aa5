package co.valmera.app.ui.tutor.createbatch.batchupdate

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R

/** Editing a batch: its screen is not in the project yet, so it says so. */
class UpdateBatchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.batch_screen_not_available)
        })
    }
}
