package helpers

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.provider.Settings
import android.view.View
import android.view.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/** What kind of screen the app is on, and the session's floating watermark. */
object DeviceType {
    /** A tablet: its narrower side is 600dp or more. */
    fun isTablet(resources: Resources): Boolean = resources.configuration.smallestScreenWidthDp >= 600

    /** The screen is in landscape with auto-rotation off (the window's orientation is held there). */
    fun isLandscapeLocked(window: Window, context: Context): Boolean =
        window.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0

    /** The footer floats to another place over the player every five seconds while the scope lives. */
    fun startFloatingAnimation(context: Context, player: View?, footer: View?, scope: CoroutineScope) {
        if (player == null || footer == null) return
        scope.launch {
            while (true) {
                footer.translationX = Random.nextInt((player.width - footer.width).coerceAtLeast(1)).toFloat()
                footer.translationY = Random.nextInt((player.height - footer.height).coerceAtLeast(1)).toFloat()
                delay(5000)
            }
        }
    }
}
