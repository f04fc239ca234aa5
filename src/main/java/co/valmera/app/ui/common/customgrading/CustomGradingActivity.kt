/*
 * Shows a prompt built in code whose button asks the backend to set the account's customGrading
 * setting to yes. The request runs on the io scheduler and returns on the ui one. On success the
 * returned state, or yes when none comes back, is stored locally, a toast confirms it and the
 * screen closes. On failure the button is enabled again and a generic error is shown. The pending
 * request is held in a CompositeDisposable that is disposed with the activity.
 */
package co.valmera.app.ui.common.customgrading

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import com.google.gson.JsonObject
import constants.AppConstants
import io.reactivex.disposables.CompositeDisposable

/**
 * Lets an org admin turn on custom grading (the account setting "customGrading" on the backend);
 * once it is on, the settings screen no longer offers it.
 */
class CustomGradingActivity : AppCompatActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.custom_grading)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Converts 16 dp to pixels; at a density of 2.0 this is 32 px, truncated by toInt.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        val text = TextView(this)
        text.setText(R.string.custom_grading_text)
        val button = Button(this)
        button.setText(R.string.enable_custom_grading)
        button.setOnClickListener { enable(it) }
        layout.addView(text)
        layout.addView(button)
        setContentView(layout)
    }

    private fun enable(button: View) {
        val component = (application as ValmeraApplication).tracingComponent
        val dataManager = component.dataManager()
        val schedulers = component.schedulerProvider()
        val body = JsonObject()
        body.addProperty("customGrading", AppConstants.YesNo.YES.value)
        // The button is disabled before the request so a second tap cannot send another one while
        // the first is pending; only the error path enables it again.
        button.isEnabled = false
        disposables.add(dataManager.updateUserSettings(dataManager.getAccessToken(), body)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
            .subscribe({ response ->
                dataManager.setCustomGradingState(response.data?.customGrading ?: AppConstants.YesNo.YES.value)
                Toast.makeText(this, R.string.custom_grading_enabled, Toast.LENGTH_SHORT).show()
                finish()
            }, {
                button.isEnabled = true
                Toast.makeText(this, R.string.api_default_error, Toast.LENGTH_SHORT).show()
            }))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Disposing drops a pending request, so its callbacks do not run against a destroyed
        // activity.
        disposables.dispose()
        super.onDestroy()
    }
}
