package co.valmera.app.data.model.editProfile

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The answer to a new email address: whether another account already has it. */
class VerifyEmailResponseModel : BaseResponseModel() {
    @SerializedName("data") var data: Data? = null

    class Data {
        @SerializedName("exists") var exists: Boolean? = null
    }
}
