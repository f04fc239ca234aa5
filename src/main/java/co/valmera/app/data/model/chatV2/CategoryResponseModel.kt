package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The categories list: every category, and the ones chosen (the user's saved ones, or those asked about). */
class CategoryResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: CategoryResponse? = null

    class CategoryResponse {
        @SerializedName("categories")
        var categories: ArrayList<Category> = ArrayList()

        @SerializedName("selectedCategories")
        var selectedCategories: ArrayList<Category> = ArrayList()
    }
}
