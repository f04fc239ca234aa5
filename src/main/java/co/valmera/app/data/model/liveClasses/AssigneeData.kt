package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A person a live class can be assigned to, as the assignee picker lists them. */
class AssigneeData {
    @Expose
    @SerializedName("userId")
    var userId: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null
}
