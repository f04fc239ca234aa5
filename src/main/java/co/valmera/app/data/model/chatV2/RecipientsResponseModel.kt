package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.SerializedName

/** A page of the users that can be picked as recipients, with how many match and the most that may be picked (-1: no limit). */
class RecipientsResponseModel {
    @SerializedName("data")
    var data: Recipients? = null

    class Recipients {
        @SerializedName("users")
        var users: ArrayList<ChatUser>? = null

        @SerializedName("total")
        var total: Int = -1

        @SerializedName("maxRecipients")
        var maxRecipients: Int = -1
    }
}
