package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

/** The best coupon discount stored for the courses (the data manager's max coupon JSON). */
class CourseMaxCouponModel {
    @SerializedName("maxDiscount")
    var maxDiscount: Float = 0f
}
