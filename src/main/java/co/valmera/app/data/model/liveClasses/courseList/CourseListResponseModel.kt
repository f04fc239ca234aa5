/*
 * Wraps a course-list reply. Gson fills the "data", "message" and "status" keys, and the Parcel
 * constructor and writeToParcel carry the same three values across Parcels. The nested
 * CourseListModel is written with its class name, so reading it needs a class loader that can find
 * that class.
 */
package co.valmera.app.data.model.liveClasses.courseList

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CourseListResponseModel() : Parcelable {
        @Expose
        @SerializedName("data")
        var courseListModel: CourseListModel? = null

        @Expose
        @SerializedName("message")
        var message: String? = null

        @Expose
        @SerializedName("status")
        var status: String? = null

        /**
         * Reads in the exact order writeToParcel writes: data, then message, then status. Changing
         * either order alone would shift every value into the wrong field.
         */
        constructor(parcel: Parcel) : this() {
                courseListModel = parcel.readParcelable(CourseListModel::class.java.classLoader)
                message = parcel.readString()
                status = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                // The flags are passed on unchanged to the nested model's own writeToParcel.
                parcel.writeParcelable(courseListModel, flags)
                parcel.writeString(message)
                parcel.writeString(status)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<CourseListResponseModel> {
                override fun createFromParcel(parcel: Parcel): CourseListResponseModel {
                        return CourseListResponseModel(parcel)
                }

                override fun newArray(size: Int): Array<CourseListResponseModel?> {
                        return arrayOfNulls(size)
                }
        }
}
