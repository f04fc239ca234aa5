package co.valmera.app.ui.tutor.couponManagement.couponModels

import com.google.gson.annotations.SerializedName

/** A page of the coupon list: {"data": {"count", "coupons"}}. */
class CouponListingBaseModel {
    var data: Data? = null

    class Data {
        /** How many coupons match the search, over all pages. */
        var count: Int = 0
        var coupons: ArrayList<CouponListingModel>? = null
    }
}

/** One coupon of the list: its code, name, status and type, and whether this tutor may edit it. */
class CouponListingModel {
    var name: String? = null
    @SerializedName("couponCode")
    var couponCodeModel: CouponCodeModel? = null
    /** 1 when the signed-in tutor created the coupon. */
    var isEditable: Int = 0
    var status: Status? = null
    var type: Type? = null
    /** The discount as shown, e.g. "10% OFF". */
    var discountText: String? = null

    class CouponCodeModel {
        var code: String? = null
    }

    /** status: ACTIVE, INACTIVE, EXPIRED, EXHAUSTED or COMING SOON; title as shown. */
    class Status {
        var status: String? = null
        var title: String? = null
    }

    /** type: Public or Private. */
    class Type {
        var type: String? = null
    }
}

/** A coupon as stored: {"data": {"coupon": {...}}}, also the answer to saving one. */
class CouponBaseModel {
    var data: Data? = null
    var message: String? = null

    class Data {
        var coupon: CouponListModel? = null
        /** The code-availability check: whether the code is still free. */
        var isAvailable: Boolean? = null
    }
}

/** The stored fields of a coupon, as the create and edit screens read them back. */
class CouponListModel {
    var name: String? = null
    var code: String? = null
    /** PUBLIC or PRIVATE. */
    var couponType: String? = null
    var applicableToAllCourses: Boolean? = null
    var applicableToAllStudents: Boolean? = null
    /** -1: unlimited. */
    var totalLimit: Int? = null
    /** -1: unlimited. */
    var userLimit: Int? = null
    var visible: Boolean? = null
    /** FLAT or PERCENTAGE. */
    var discountType: String? = null
    var isActive: Boolean? = null
    var amount: String? = null
    /** Epoch milliseconds as text. */
    var startDateTime: String? = null
    /** Epoch milliseconds as text; "-1": lifetime. */
    var endDateTime: String? = null
    var minimumCartValueAllowed: String? = null
    var maxAmount: String? = null
}

/** A coupon's history: {"data": {"summary", "historyList"}}. */
class CouponHistoryBaseModel {
    var data: Data? = null

    class Data {
        var summary: String? = null
        var historyList: ArrayList<CouponHistoryModel>? = null
    }
}

/** One entry of a coupon's history: what happened, by whom, when (epoch ms). */
class CouponHistoryModel {
    var title: String? = null
    var description: String? = null
    var createdAt: Long? = null
}
