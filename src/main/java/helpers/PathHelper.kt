package helpers

import utils.FileUtils2

/** What a local file path points at. */
object PathHelper {

    /** Whether the path (or its extension) is an image's. */
    @JvmStatic
    fun isImagePath(path: String?): Boolean = !path.isNullOrEmpty() && FileUtils2.isImage(path)
}
