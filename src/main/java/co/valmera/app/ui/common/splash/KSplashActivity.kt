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
import constants.AppConstants

/**
 * The launcher: shows the splash screen and opens the login screen, or, when a user is signed in,
 * the home of that user's type (tutor, student or parent).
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
        startActivity(Intent(this, home).putExtras(intent))
        finish()
    }
}
