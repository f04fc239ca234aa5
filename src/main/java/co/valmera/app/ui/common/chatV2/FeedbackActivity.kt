/*
 * Sends the user's rating and comment once Send is tapped. The rating must be at least one whole
 * star. The data manager and schedulers come from the application's component rather than
 * injection. The request runs on the io scheduler and its result is handled on the ui one. Success
 * toasts and closes the screen; failure toasts and lets the user try again. Pending requests are
 * dropped in onDestroy.
 */
package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import com.google.gson.JsonObject
import databinding.ActivityFeedbackBinding
import io.reactivex.disposables.CompositeDisposable

/** Asks the user for feedback on the app: a rating from 1 to 5 and a comment, sent to the backend. */
class FeedbackActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFeedbackBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnSendFeedback.setOnClickListener { sendFeedback() }
    }

    private fun sendFeedback() {
        // toInt truncates, so 3.5 stars sends 3 and a lone half star becomes 0 and is refused.
        val rating = binding.ratingFeedback.rating.toInt()
        if (rating == 0) {
            Toast.makeText(this, R.string.feedback_rating_missing, Toast.LENGTH_SHORT).show()
            return
        }
        val component = (application as ValmeraApplication).tracingComponent
        val dataManager = component.dataManager()
        val schedulers = component.schedulerProvider()
        val body = JsonObject()
        body.addProperty("rating", rating)
        // The comment is trimmed and may be empty; only the rating is required.
        body.addProperty("comment", binding.etFeedback.text.toString().trim())
        // Disabled while the request is pending so repeated taps send nothing more. Only the
        // failure branch enables it again, since success closes the screen.
        binding.btnSendFeedback.isEnabled = false
        disposables.add(dataManager.sendFeedback(dataManager.getAccessToken(), body)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
            .subscribe({
                Toast.makeText(this, R.string.feedback_sent, Toast.LENGTH_SHORT).show()
                finish()
            }) {
                binding.btnSendFeedback.isEnabled = true
                Toast.makeText(this, R.string.feedback_failed, Toast.LENGTH_SHORT).show()
            })
    }

    override fun onDestroy() {
        // Dropping the subscription keeps a late response from toasting or finishing a destroyed
        // activity.
        disposables.dispose()
        super.onDestroy()
    }
}
