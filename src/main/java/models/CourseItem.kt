package models

import java.io.Serializable

/**
 * A downloaded item of a course (a video or a document) as the offline store keeps it: where it
 * came from (url, path), where its file lies (localPath), its download status and the course it
 * belongs to. Status: 0 queued, 1 downloading, 2 paused, 3 downloaded, 4 failed, -1 removed.
 */
class CourseItem : Serializable {
    var id: String = ""
    var contentId: Int = -1
    var courseId: String = "-1"
    var courseName: String? = null
    var title: String? = null
    var description: String? = null
    /** "2" a video, "3" a document (AppConstants.ContentType). */
    var type: String = "2"
    var url: String? = null
    var path: String = ""
    var localPath: String = ""
    var mimeType: String? = null
    var status: Int = 0
    var host: String = "0"
    var isEncrypted: Int = 0
    var licenseUrl: String? = null
    var manifestUrl: String? = null
    var assetId: String? = null
    var expiryDateCourse: Long = 0L
    var duration: Long? = null
    var lastSeek: Long? = null
    var watchDuration: Long? = null
    var limitDuration: Int = 0
    var limitViews: Int = 0
    var count: Int? = null
    var offlineViews: Int? = null
    var encryptionKey: String? = null
    var encryptionFlag: Int? = null
    var encryptionVersion: Int? = null
    var createdAt: Long = 0L
    var size: Long = 0L
}
