package co.valmera.app.data.model.studentprofile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A profile's header: whose profile it is (name, number, picture, type) and what the viewer may do. */
class MetaData : Serializable {
    @SerializedName("userId")
    var userId: Int = -1

    @SerializedName("name")
    var name: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    /** The user type (AppConstants.PersonType). */
    @SerializedName("type")
    var type: Int = -1

    /** The student's id for a student's profile, else -1. */
    @SerializedName("studentId")
    var studentId: Int = -1

    @SerializedName("isActive")
    var isActive: Int = -1

    /** 1 when the viewer may edit this profile (picture, details). */
    @SerializedName("hasProfileEditingPermission")
    var hasProfileEditingPermission: Int = 0

    /** A student's parents (a student's profile only). */
    @SerializedName("parents")
    var parents: ArrayList<ParentInfo>? = null
}
