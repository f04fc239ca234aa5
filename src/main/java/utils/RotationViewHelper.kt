package utils

import android.app.Activity
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The player's debug view: turns the rotation view a step a second while playing. */
object RotationViewHelper {
    private var job: Job? = null

    fun start(activity: Activity, playerView: View, rotationView: View, scope: CoroutineScope) {
        stop()
        job = scope.launch {
            while (isActive) {
                rotationView.rotation = (rotationView.rotation + 90f) % 360f
                delay(1000L)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
