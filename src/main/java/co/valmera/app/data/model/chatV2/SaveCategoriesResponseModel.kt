package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/** The answer to saving the chosen categories: a message for the user and where to go next (may be null). */
class SaveCategoriesResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: SaveCategoriesResponse? = null

    class SaveCategoriesResponse {
        @SerializedName("message")
        var message: String? = null

        @SerializedName("deeplink")
        var deeplink: DeeplinkModel? = null
    }
}
