/*
 * Gson fills Filters from "data". Each of the four filter sections can be null when its key is
 * absent.
 */
package co.valmera.app.data.model.chatV2.filters

import com.google.gson.annotations.SerializedName

/** The filters endpoint's answer: the options of each of the recipients' filters, under "data". */
class FiltersData {
    @SerializedName("data")
    var data: Filters? = null

    /**
     * Every option list in these sections holds UserType items, each an id and a name.
     */
    class Filters {
        @SerializedName("userType")
        var userType: UserTypeData? = null

        @SerializedName("batchData")
        var batchData: BatchData? = null

        @SerializedName("courseData")
        var courseData: CourseData? = null

        @SerializedName("appDownloads")
        var appDownloads: AppDownloads? = null
    }

    class UserTypeData {
        @SerializedName("userTypeList")
        var userTypeList: ArrayList<UserType>? = null
    }

    class BatchData {
        @SerializedName("batchesList")
        var batchesList: ArrayList<UserType>? = null

        /**
         * Tells whether more batches exist beyond batchesList. It is false when the key is
         * missing.
         */
        @SerializedName("hasMore")
        var hasMore: Boolean = false
    }

    class CourseData {
        @SerializedName("coursesList")
        var coursesList: ArrayList<UserType>? = null

        /**
         * Works the same way for courses beyond coursesList.
         */
        @SerializedName("hasMore")
        var hasMore: Boolean = false
    }
}
