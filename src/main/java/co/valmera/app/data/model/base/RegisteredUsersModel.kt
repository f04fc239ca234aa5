/*
 * Parses the answer's message through BaseResponseModel and its user list from data.users; users
 * starts as an empty list.
 */
package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** The organisation's registered users. */
class RegisteredUsersModel : BaseResponseModel() {
    @SerializedName("data")
    var data: RegisteredUsers? = null

    class RegisteredUsers {
        @SerializedName("users")
        var users: ArrayList<UserBaseModel> = ArrayList()
    }
}
