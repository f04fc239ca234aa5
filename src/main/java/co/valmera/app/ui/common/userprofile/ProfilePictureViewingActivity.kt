/*
 * Builds its whole view in code: one ImageView fitted to the screen and loaded through ImageLoader
 * with the image extra and the name. The up arrow acts as back.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import utils.ImageLoader

/** A user's profile picture, full screen, with their name as the title (USER_NAME, USER_PROFILE_IMAGE). */
class ProfilePictureViewingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra("USER_NAME")
        title = name ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val image = ImageView(this)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // Shared-element name, so a transition from a view with the same name can animate into
        // this image.
        image.transitionName = "user_image"
        setContentView(image)
        ImageLoader.load(image, intent.getStringExtra("USER_PROFILE_IMAGE"), name)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
