package drawer

import android.app.Activity
import android.util.Log
import helpers.AppInfo

/**
 * One in-app update check of an APK build against the latest version code: when that is newer
 * than the installed build, the listener shows the update label. Remembers the APK download that
 * UpdateManager.downloadAndInstall started for it.
 */
class DrawerHelper(
    private val latestVersionCode: Int,
    private val listener: DrawerListener,
    private val forceUpdate: Boolean
) {
    /** The DownloadManager id of this update's APK download, -1 before it starts. */
    var downloadId: Long = -1

    /** Runs the check; source names the screen that asked (for the log). */
    fun start(source: String, activity: Activity) {
        val available = latestVersionCode > AppInfo.getVersionCode()
        Log.d("DrawerHelper", "update check from $source: latest $latestVersionCode, available $available, forced $forceUpdate")
        if (available && !activity.isFinishing) listener.showUpdateLabel()
    }
}
