package co.valmera.app.data.model.upload

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.annotations.SerializedName

/** The backend's answer to a file upload: the stored file as an attachment (its url). */
class FileUploadModel : BaseResponseModel() {
    @SerializedName("data")
    var data: Attachment? = null
}
