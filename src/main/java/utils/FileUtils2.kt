package utils

import android.content.Context
import android.net.Uri
import java.io.File

/** Files picked by the user: their path on the device and the size allowed for an upload. */
object FileUtils2 {

    /** The largest file that may be uploaded (10 MB). */
    private const val MAX_UPLOAD_BYTES = 10L * 1024 * 1024

    /**
     * The file path of a picked file's uri: a file uri's own path, a content uri's content copied
     * into the app's cache; null when it cannot be read.
     */
    @JvmStatic
    fun getPath(context: Context, uriString: String): String? {
        val uri = Uri.parse(uriString)
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        return try {
            val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "picked"
            val copy = File(context.cacheDir, "picked_${System.currentTimeMillis()}_$name")
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            copy.absolutePath
        } catch (e: Exception) {
            FileUtils.logError(e)
            null
        }
    }

    /** Whether the file exists, is not empty and is at most 10 MB. */
    @JvmStatic
    fun isWithinSizeLimit(file: File): Boolean = file.exists() && file.length() in 1..MAX_UPLOAD_BYTES

    /**
     * Opens the file with an app that views its type, through the app's file provider (another app
     * may not read a file uri); nothing when no app takes it.
     */
    @JvmStatic
    fun openFile(context: Context, file: File) {
        val type = android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, context.getString(co.valmera.app.R.string.valmera_provider_authority), file)
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
    }

    /** The kind of file, by its extension: image, video, audio, pdf or doc. */
    @JvmStatic
    fun getFileType(file: File): String = when (file.extension.lowercase()) {
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic" -> "image"
        "mp4", "mkv", "mov", "3gp", "webm" -> "video"
        "mp3", "m4a", "aac", "wav", "ogg", "amr" -> "audio"
        "pdf" -> "pdf"
        else -> "doc"
    }

    /** The uris of the picked attachments, in order. */
    @JvmStatic
    fun toUriList(attachments: List<co.valmera.app.data.model.notices.history.Attachment>?): List<Uri> =
        attachments?.mapNotNull { it.pathUri } ?: emptyList()

    private val IMAGE_TYPES = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
    private val AUDIO_TYPES = setOf("mp3", "m4a", "aac", "wav", "ogg", "amr")
    private val DOCUMENT_TYPES = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt")

    /** The lower-case extension of a path, or the text itself when it is an extension already. */
    private fun extensionOf(pathOrExtension: String?): String =
        (pathOrExtension ?: "").substringAfterLast('/').substringAfterLast('.').lowercase()

    /** Whether a path or an extension is an image's. */
    @JvmStatic
    fun isImage(pathOrExtension: String?): Boolean = extensionOf(pathOrExtension) in IMAGE_TYPES

    /** Whether a path or an extension is a document's (pdf, office files, text). */
    @JvmStatic
    fun isDocument(pathOrExtension: String?): Boolean = extensionOf(pathOrExtension) in DOCUMENT_TYPES

    /** Whether a path or an extension is a recording's. */
    @JvmStatic
    fun isAudio(pathOrExtension: String?): Boolean = extensionOf(pathOrExtension) in AUDIO_TYPES

    /** The file path of a picked file's uri (see getPath), "" when it cannot be read. */
    @JvmStatic
    fun resolveUriPath(context: Context, uriString: String): String = getPath(context, uriString) ?: ""

    /** A picked file (its uri or path) as an answer that is still to be uploaded: its local path, no url. */
    @JvmStatic
    fun toAttachment(uriOrPath: String, context: Context): co.valmera.app.data.model.notices.history.Attachment {
        val path = if (uriOrPath.startsWith("/")) uriOrPath else resolveUriPath(context, uriOrPath)
        val file = File(path)
        return co.valmera.app.data.model.notices.history.Attachment().apply {
            localPath = path
            fileName = file.name
            format = file.extension.lowercase()
            url = ""
        }
    }

    /** The uris of the files of these attachments that are on the device. */
    @JvmStatic
    fun toUris(attachments: List<co.valmera.app.data.model.notices.history.Attachment>): List<Uri> =
        attachments.mapNotNull { it.localPath?.takeIf { path -> path.isNotEmpty() }?.let { path -> Uri.fromFile(File(path)) } }
}
