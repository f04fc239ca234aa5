/*
 * Fills the session overlay and then starts the floating animation of the player and footer. The
 * user name, subtitle, status and footer rows are shown only when the view model's user-info flag
 * passes isVisible. The watermark is loaded only when the organisation's watermark flag passes,
 * from its URL or, when that is null or empty, from a faded user image. The animation is started
 * last on every call, whatever the flags.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import com.bumptech.glide.Glide
import extensions.isNotNullOrEmpty
import extensions.isVisible
import extensions.setVisible
import helpers.DeviceType

class StartFloatingAnimationCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        val vm = activity.mLiveSessionViewModel
        val binding = activity.apiService

        if (vm.getUserInfoVisibility().isVisible()) {
            binding?.tvUserName?.text = activity.getUserName()
            // The subtitle prefers getUserNameValue and falls back to getUserName only when that
            // returns null.
            binding?.tvSubtitle?.text =
                activity.dataManager.getUserNameValue()
                    ?: activity.dataManager.getUserName()

            binding?.llStatus?.visibility = View.VISIBLE
            binding?.llFooter?.visibility = View.VISIBLE
        }

        val organizationDetails = vm.getOrganizationDetails()
        if (organizationDetails?.isWatermarkImg.isVisible()) {
            val details = vm.getOrganizationDetails()
            val watermarkUrl = details?.waterMarkUrl

            if (watermarkUrl.isNotNullOrEmpty()) {
                binding?.ivWatermark?.let { imageView ->
                    Glide.with(activity).load(watermarkUrl).into(imageView)
                }
            } else {
                // No watermark image: fall back to a faded profile image
                binding?.ivWatermark?.let { imageView ->
                    imageView.setVisible()
                    // imageAlpha runs from 0 to 255, so 130 draws the image at roughly half
                    // opacity.
                    imageView.imageAlpha = 130
                    Glide.with(activity)
                        .load(activity.dataManager.getUserImage())
                        .placeholder(R.mipmap.ic_launcher)
                        .into(imageView)
                }
            }
        }

        val flPlayer = binding?.flPlayer
        // Binding views may be null and are passed through unchanged; lifecycleScope ties any
        // coroutine launched there to the activity's lifecycle.
        DeviceType.startFloatingAnimation(
            activity,
            flPlayer,
            binding?.llFooter,
            activity.lifecycleScope
        )
    }
}
