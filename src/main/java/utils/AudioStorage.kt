package utils

import android.content.Context
import java.io.File

/** Where voice memos are recorded (a new file in the app's own audio folder) and files are downloaded. */
object AudioStorage {

    /** A new, empty .m4a file for a recording; null when the folder cannot be made. */
    @JvmStatic
    fun createAudioFile(context: Context): File? {
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "audio")
        if (!folder.exists() && !folder.mkdirs()) return null
        return File(folder, "voice_memo_${System.currentTimeMillis()}.m4a")
    }

    @JvmStatic
    fun createRecordingFile(context: Context): File? = createAudioFile(context)

    /** The folder that downloaded files are kept in; null when it cannot be made. */
    @JvmStatic
    fun getStorageDir(context: Context): String? {
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads")
        if (!folder.exists() && !folder.mkdirs()) return null
        return folder.absolutePath
    }

    /** The downloaded file of this name (it may not exist yet); null when the folder cannot be made. */
    @JvmStatic
    fun getFileFor(context: Context, fileName: String): File? = getStorageDir(context)?.let { File(it, fileName) }
}
