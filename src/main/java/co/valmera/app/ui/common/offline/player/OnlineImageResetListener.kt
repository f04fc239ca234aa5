/*
 * Animation listener for the online player that sets the image view to the given resource when the
 * animation ends, skipping a null view.
 */
package co.valmera.app.ui.common.offline.player

import android.view.animation.Animation
import android.widget.ImageView

class OnlineImageResetListener(
    private val view: ImageView?,
    private val resId: Int
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {
        view?.setImageResource(resId)
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
