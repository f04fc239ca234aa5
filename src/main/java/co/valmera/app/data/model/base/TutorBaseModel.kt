package co.valmera.app.data.model.base

/** The signed-in tutor: their user id, tutor id and name. */
class TutorBaseModel {
    var id: Int = -1
    var tutorId: Int = -1
    var name: String? = null
}
