package platform

import android.os.Build

/** The Android versions whose behaviour the app follows (storage and media permissions). */
object AndroidVersion {
    /** Android 11 (API 30) or later. */
    fun isAtLeastR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /** Android 13 (API 33) or later. */
    fun isAtLeastTiramisu(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
