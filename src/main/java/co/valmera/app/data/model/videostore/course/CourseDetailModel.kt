package co.valmera.app.data.model.videostore.course

import com.google.gson.annotations.SerializedName

/** A course as its detail screen shows it: price, validity, its batches (sub-courses) and the buyer's receipt. */
class CourseDetailModel {
    @SerializedName("id")
    var id: Int = -1

    @SerializedName("name")
    var name: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("thumbnail")
    var thumbnail: String? = null

    @SerializedName("price")
    var price: Long = 0

    @SerializedName("discount")
    var discount: Long = 0

    @SerializedName("totalPayableAmount")
    var totalPayableAmount: Long = 0

    /** 1: the course never expires. */
    @SerializedName("lifetime")
    var lifetime: Int = 0

    @SerializedName("expiryDateValue")
    var expiryDateValue: Int? = null

    /** The unit of expiryDateValue (CurrencyFormatter.expiryDateTypes). */
    @SerializedName("expiryDateType")
    var expiryDateType: Int? = null

    @SerializedName("isPurchased")
    var isPurchased: Int = 0

    @SerializedName("receiptUrl")
    var receiptUrl: String? = null

    @SerializedName("receiptDate")
    var receiptDate: String? = null

    @SerializedName("tncUrl")
    var tncUrl: String? = null

    @SerializedName("shareUrl")
    var shareUrl: String? = null

    @SerializedName("batches")
    var batches: ArrayList<CourseDetailBatchModel>? = null

    /** One batch of the course. */
    class CourseDetailBatchModel {
        @SerializedName("batchCode")
        var batchCode: String? = null

        @SerializedName("name")
        var name: String? = null
    }

    /** {"data": course}. */
    class Response {
        @SerializedName("data")
        var data: CourseDetailModel? = null
    }
}
