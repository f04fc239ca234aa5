/*
 * Chains a second rotation after an animation. When the first ends, the view rotates about its
 * centre from fromDegrees to toDegrees over the given duration and holds the end angle. When that
 * rotation ends, the view's image is swapped to resId.
 */
package co.valmera.app.ui.common.offline.player

import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView

class OnlineRotateAnimationListener(
    private val fromDegrees: Float,
    private val toDegrees: Float,
    private val duration: Long,
    private val view: ImageView?,
    private val resId: Int
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {
        // Pivot values of 0.5 relative to self place the pivot at the view's centre.
        val toggle = RotateAnimation(
            fromDegrees,
            toDegrees,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            // The qualified this reads the listener's duration, not the animation property being
            // set.
            duration = this@OnlineRotateAnimationListener.duration
            fillAfter = true
            interpolator = AccelerateInterpolator()
            setAnimationListener(OnlineImageResetListener(view, resId))
        }
        // A null view means the rotation is built but never started.
        view?.startAnimation(toggle)
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
