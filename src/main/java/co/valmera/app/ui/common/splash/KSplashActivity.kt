package co.valmera.app.ui.common.splash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R

/** The launcher: shows the splash screen. */
class KSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }
}
