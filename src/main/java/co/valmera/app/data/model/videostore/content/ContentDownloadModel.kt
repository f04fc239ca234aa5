/*
 * Groups a downloaded content item's string id, its Uri and its display name into one value.
 */
package co.valmera.app.data.model.videostore.content

import android.net.Uri

data class ContentDownloadModel(
    var contentId: String,
    var contentUri: Uri,
    var contentName: String
)
