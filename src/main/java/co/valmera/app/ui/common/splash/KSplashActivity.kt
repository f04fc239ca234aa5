package co.valmera.app.ui.common.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.google.gson.Gson
import constants.AppConstants

/**
 * The launcher: shows the splash screen and opens the login screen, or, when a user is signed in,
 * the home of that user's type (tutor, student or parent), fetching the org's details on the way.
 */
class KSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val dataManager = (application as ValmeraApplication).getTracingComponent().dataManager()
        val loggedIn = dataManager.getLoggedInMode() == AppConstants.LoggedInMode.MODE_LOGGED_IN.type
        val home = when {
            !loggedIn -> LoginLandingActivity::class.java
            dataManager.getPersonType() == AppConstants.PersonType.STUDENT.value -> StudentHomeActivity::class.java
            dataManager.getPersonType() == AppConstants.PersonType.PARENT.value -> ParentHomeActivity::class.java
            else -> HomeActivity::class.java
        }
        if (loggedIn) {
            // The org's details (its settings, e.g. whether its tutors have the notification
            // panel) are fetched on the way to the home and kept as the app keeps them (their JSON).
            val schedulers = (application as ValmeraApplication).getTracingComponent().schedulerProvider()
            dataManager.requestOrgDetails(dataManager.getAccessToken())
                .subscribeOn(schedulers.io())
                .subscribe({ response ->
                    response.orgDetailsData?.organizationDetails?.let { dataManager.setOrgDetailsJson(Gson().toJson(it)) }
                }, { throwable -> android.util.Log.e("KSplashActivity", "No org details", throwable) })
        }
        startActivity(Intent(this, home).putExtras(intent))
        finish()
    }
}
