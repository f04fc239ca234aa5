package coursedetail

import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import mvp.BaseMvpView

/** The course detail screen. */
interface CourseDetailView : BaseMvpView {
    fun showCourseDetails(model: CourseDetailModel?)
    fun showError(message: String)
    /** The purchase is verified: the screen reloads as bought. */
    fun restartAfterPurchase()
}

/** A folder's content screen (ContentActivity). */
interface ContentView : BaseMvpView {
    fun showContents(contents: ArrayList<ContentBaseModel>)
}
