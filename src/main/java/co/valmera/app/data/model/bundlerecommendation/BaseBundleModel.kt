package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** The courses recommended with a course (GET v2/courses/bundle): {"data": {"courses": [...]}}. */
class BaseBundleModel {
    @SerializedName("data") var data: Data? = null

    class Data {
        @SerializedName("heading") var heading: String? = null
        @SerializedName("courses") var courses: ArrayList<BundleCourse>? = null
    }

    /** A recommended course; prices in paise. */
    class BundleCourse {
        @SerializedName("id") var id: Int = 0
        @SerializedName("name") var name: String? = null
        @SerializedName("description") var description: String? = null
        @SerializedName("price") var price: Long? = null
        @SerializedName("discountedPrice") var discountedPrice: Long? = null
    }
}
