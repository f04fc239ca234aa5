package co.valmera.app.data.model.studentprofile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One of a student's parents, as the student's profile lists them. */
class ParentInfo : Serializable {
    @SerializedName("parentId")
    var parentId: Int = -1

    @SerializedName("name")
    var name: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("email")
    var email: String? = null

    /** 1 once the parent has signed in (their contact is then locked). */
    @SerializedName("signedUp")
    var signedUp: Int = 0
}
