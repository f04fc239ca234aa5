package co.valmera.app.data.model.videostore.course

/** One of the org's courses: its id, name and price. */
class CourseBaseModel {
    var id: Int = 0
    var name: String? = null
    var price: Float = 0f
}
