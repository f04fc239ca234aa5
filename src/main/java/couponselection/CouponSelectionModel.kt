package couponselection

/** A page of the students a coupon can be limited to: {"data": {"totalCount", "students"}}. */
class CouponSelectionModel {
    var data: Data? = null

    class Data {
        /** How many students match the search and filters, over all pages. */
        var totalCount: Int = 0
        var students: ArrayList<Student>? = null
    }

    /** A student, with the names of their courses and batches. */
    class Student {
        var id: Int = 0
        var name: String? = null
        var mobile: String? = null
        var courses: ArrayList<String>? = null
        var batches: ArrayList<String>? = null
    }
}
