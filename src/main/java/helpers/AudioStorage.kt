package helpers

import android.content.Context
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File

/** Where attachments downloaded on this device are kept. */
object AudioStorage {

    object AudioStorageHelper {

        /** The app's own directory for downloaded attachments, or null when there is none. */
        @JvmStatic
        fun getStorageDirectory(context: Context): String? {
            val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "attachments")
            return if (dir.isDirectory || dir.mkdirs()) dir.absolutePath else null
        }

        /** The downloaded copy of the attachment (named after its url's last part), or null when it is not here. */
        @JvmStatic
        fun getAttachmentFile(context: Context, attachment: Attachment): File? {
            val url = attachment.url ?: return null
            val dir = getStorageDirectory(context) ?: return null
            val file = File(dir, url.substring(url.lastIndexOf('/') + 1))
            return if (file.exists()) file else null
        }
    }

    /** A new file for a voice recording (m4a) in the app's attachments directory, or null when there is none. */
    @JvmStatic
    fun createRecordingFile(context: Context): File? {
        val dir = AudioStorageHelper.getStorageDirectory(context) ?: return null
        return File(dir, "recording_${System.currentTimeMillis()}.m4a")
    }
}
