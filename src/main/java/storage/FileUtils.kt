package storage

import android.os.Environment
import android.os.StatFs
import java.util.Locale

/** Sizes of the device's storage for the downloads' storage sheet. */
object FileUtils {
    /** The free bytes of the app's data storage. */
    @JvmStatic
    fun getAvailableStorage(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    /** Bytes as B, KB, MB or GB with one decimal. */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
