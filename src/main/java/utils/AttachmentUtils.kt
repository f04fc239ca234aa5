package utils

import android.content.Context
import android.net.Uri
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File

/** Attachments made from picked files' uris, not uploaded yet. */
object AttachmentUtils {

    /** A local attachment of the uri: its file's path and name, no url yet. */
    fun createAttachment(uri: String, context: Context): Attachment {
        val path = FileUtils2.resolveUriPath(context, uri)
        return Attachment().apply {
            localPath = path
            fileName = File(path).name
            url = ""
            pathUri = Uri.parse(uri)
        }
    }

    /** The uris the attachments were picked as. */
    fun toUriList(attachments: List<Attachment>): List<Uri> = attachments.mapNotNull { it.pathUri }
}
