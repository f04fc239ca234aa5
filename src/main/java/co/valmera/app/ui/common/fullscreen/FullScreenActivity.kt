/*
 * Shows one image full screen, taken from a DeeplinkModel passed as an intent extra, and can turn
 * a tap on it into another deeplink. onCreate reads the model and hands it to bindDeeplink, which
 * loads paramOne into the image and parses paramTwo into the model that openDeeplink launches on
 * tap. A missing or unreadable extra closes the screen through onBackPressed.
 */
package co.valmera.app.ui.common.fullscreen

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import databinding.ActivityFullScreenBinding
import utilities.DeeplinkNavigator
import utils.DeeplinkUtils
import utils.loadImage

class FullScreenActivity : BaseActivity() {

    private lateinit var binding: ActivityFullScreenBinding

    companion object {
        /**
         * Only starts the target when the parsed model names a screen.
         */
        private fun openDeeplink(model: DeeplinkModel, activity: FullScreenActivity, view: View) {
            val ptModel = model
            // A null or blank screen leaves the tap with no effect, and a null intent from
            // createIntent starts nothing.
            if (!TextUtils.isEmpty(ptModel.screen)) {
                DeeplinkUtils.createIntent(activity, ptModel)?.let { activity.startActivity(it) }
            }
        }
    }


    private fun bindDeeplink(model: DeeplinkModel) {
        // The image is loaded before paramTwo is checked, so it still shows when there is no tap
        // target.
        binding.imageView.loadImage(model.paramOne, R.drawable.splash_background)
        if (TextUtils.isEmpty(model.paramTwo)) {
            return
        }

        // paramTwo holds "screen[,paramOne[,paramTwo]]" for the deeplink opened on tap
        val paramsList = model.paramTwo?.split(",")?.let {
            // Example: "offers,12" splits into 2 parts, giving screen "offers" and paramOne "12";
            // four or more parts give null, so the method returns and no click listener is set.
            when (it.size) {
                1 -> DeeplinkModel().apply { screen = it[0] }
                2 -> DeeplinkModel().apply { screen = it[0]; paramOne = it[1] }
                3 -> DeeplinkModel().apply { screen = it[0]; paramOne = it[1]; paramTwo = it[2] }
                else -> null
            }
        } ?: return

        binding.imageView.setOnClickListener {
            openDeeplink(paramsList, this, it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFullScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.hasExtra(DeeplinkNavigator.EXTRA_DEEPLINK)) {
            try {
                // The !! throws when the extra is present but reads as null, and the catch closes
                // the screen for that and for any failure in bindDeeplink.
                val ptModel: DeeplinkModel = intent.getParcelableExtra(DeeplinkNavigator.EXTRA_DEEPLINK)!!
                bindDeeplink(ptModel)
            } catch (e: Exception) {
                onBackPressed()
            }
        } else {
            onBackPressed()
        }
    }


    override fun onBackPressed() {
        // With no activity below this one, leaving would end the task, so the login landing screen
        // is started first.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
        }
        super.onBackPressed()
    }
}
