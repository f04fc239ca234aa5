package co.valmera.app.ui.student.cms.web

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R

/** The CMS test pages (PARAM_CMS_URL): not in the app yet, so the screen says so. */
class CMSWebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.test_step_not_available)
        })
    }
}
