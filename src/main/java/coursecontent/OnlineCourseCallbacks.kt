package coursecontent

import co.valmera.app.data.model.videostore.content.ContentBaseModel

/** The course page that hosts the content tab (ContentFragment). */
interface OnlineCourseCallbacks {
    fun openFolder(folderId: Int, amount: Long, contentCourseId: Int, title: String)
    fun openContent(contentCourseId: Int, model: ContentBaseModel?, amount: Long, title: String)
    /** The course's price (paise), handed to the content it opens. */
    fun getAmount(): Long
    fun restoreSelectedTab()
    fun onLoadingChanged(isLoading: Boolean)
    fun onContentChanged()
    fun isOnlineCourse(): Boolean
}
