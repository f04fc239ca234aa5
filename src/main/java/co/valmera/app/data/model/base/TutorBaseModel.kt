package co.valmera.app.data.model.base

/**
 * A tutor: the signed-in tutor (user id, tutor id and name), or a caretaker of the org's fees or
 * enquiries (with number, picture and whether their access is on).
 */
class TutorBaseModel : java.io.Serializable {
    var id: Int = -1
    var tutorId: Int = -1
    var name: String? = null
    var mobile: String? = null
    var imageUrl: String? = null
    var isActive: Int = 1
}
