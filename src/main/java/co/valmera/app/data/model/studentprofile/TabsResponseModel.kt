package co.valmera.app.data.model.studentprofile

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** A profile as the backend sends it: its header and its tabs, in order. */
class TabsResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: TabsResponse? = null

    class TabsResponse {
        @SerializedName("metaData")
        var metaData: MetaData = MetaData()

        @SerializedName("tabs")
        var tabs: ArrayList<Tab> = ArrayList()
    }
}
