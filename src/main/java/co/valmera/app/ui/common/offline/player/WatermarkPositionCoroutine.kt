/*
 * Repositions the watermark over the rendered video. It hides the watermark when showWatermark is
 * set, waits a second, then compares the player's surface size with the given width and height. It
 * pins the watermark's top-start corner using constraint margins and shows it.
 */
package co.valmera.app.ui.common.offline.player

import android.content.res.Configuration
import android.content.res.Resources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import extensions.hide
import extensions.show
import kotlinx.coroutines.delay
import utils.ViewUtils as ScreenUtils
import kotlin.math.max

class WatermarkPositionCoroutine(
    private val showWatermark: Boolean,
    private val activity: OnlineExoPlayerActivity,
    private val resources: Resources,
    private val width: Int,
    private val height: Int,
) {
    suspend fun run() {
        if (showWatermark) {
            activity.binding.ivExoWatermark.hide()
        }
        // The surface size is read only after this one-second wait.
        delay(1000L)

        // A missing player gives 0, so margins fall back to half the full width or height plus 16.
        val surfaceWidth = activity.player?.surfaceSize?.width ?: 0
        val surfaceHeight = activity.player?.surfaceSize?.height ?: 0
        // Integer division, e.g. a 63px status bar adds 31.
        val playerStatusBar = ScreenUtils.getStatusBarHeight(resources) / 2
        // Place the watermark inside the rendered video area, at least 16px from the edge
        var horizontalMargin = max((width - surfaceWidth) / 2 + 16, 16)
        // E.g. height 1080 with surface 900 gives (180)/2+16 = 106; a 1200 surface gives -44,
        // clamped to 16.
        var veriticalMargin = max((height - surfaceHeight) / 2 + 16, 16)
        // Half the status bar goes to the horizontal margin in landscape and to the vertical
        // margin otherwise.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            horizontalMargin += playerStatusBar
        } else {
            veriticalMargin += playerStatusBar
        }

        val set = ConstraintSet()
        activity.binding.ivExoWatermark.run {
            show()
            // Cloning the parent's constraints keeps its other links, so applying the set changes
            // only this view's start and top connections.
            set.clone(this.parent as? ConstraintLayout)
            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, horizontalMargin)
            set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, veriticalMargin)
            set.applyTo(this.parent as? ConstraintLayout)
        }
    }
}
