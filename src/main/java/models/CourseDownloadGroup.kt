package models

/** A course in the downloads list: its name and how many of its items are downloaded. */
class CourseDownloadGroup(
    var courseId: String,
    var courseName: String?,
    var downloadCount: Int
)
