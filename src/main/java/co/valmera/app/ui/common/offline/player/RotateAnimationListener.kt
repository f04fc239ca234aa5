/*
 * When an animation ends, this listener starts a follow-up rotation about the view's centre
 * between the given angles for the given duration. It keeps the final angle, then resets the image
 * to resId.
 */
package co.valmera.app.ui.common.offline.player

import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView

class RotateAnimationListener(
    private val fromDegrees: Float,
    private val toDegrees: Float,
    private val duration: Long,
    private val view: ImageView?,
    private val resId: Int
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {
        val toggle = RotateAnimation(
            fromDegrees,
            toDegrees,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            // Qualified this selects the listener's duration rather than the animation's own
            // field.
            duration = this@RotateAnimationListener.duration
            // fillAfter keeps the view at toDegrees after the rotation finishes.
            fillAfter = true
            interpolator = AccelerateInterpolator()
            // The image swap happens only after this second rotation ends.
            setAnimationListener(ImageResetListener(view, resId))
        }
        view?.startAnimation(toggle)
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
