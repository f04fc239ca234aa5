package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

/** The coupons for a course (and the courses picked with it): {"data": {"couponsList", "label"}}. */
class CourseCouponsModel {
    @SerializedName("data")
    var data: Data? = null

    class Data {
        @SerializedName("couponsList") var couponsList: ArrayList<Coupon>? = null
        @SerializedName("label") var label: Label? = null
    }

    class Coupon {
        @SerializedName("code") var code: String? = null
        @SerializedName("priceDetails") var priceDetails: GetOverviewModel.PriceDetails? = null
    }

    class Label {
        @SerializedName("submitButton") var submitButton: SubmitButton? = null
    }

    /** The pay button: its text and the amount (paise) it pays. */
    class SubmitButton {
        @SerializedName("text") var text: String? = null
        @SerializedName("value") var value: Long? = null
    }
}
