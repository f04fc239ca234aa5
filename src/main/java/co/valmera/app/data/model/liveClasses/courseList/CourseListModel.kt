/*
 * Holds the course list found under a reply's JSON "data" key and lets it travel between Android
 * components as a Parcelable. The list is written and read as one typed list of LiveCourseModel
 * items, each handled by that class's own Parcel code.
 */
package co.valmera.app.data.model.liveClasses.courseList

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CourseListModel() : Parcelable {
        @Expose
        @SerializedName("list")
        var liveCourseListModel: ArrayList<LiveCourseModel>? = null

        /**
         * Reads back what writeToParcel wrote. A null list written there comes back as null, not
         * as an empty list.
         */
        constructor(parcel: Parcel) : this() {
                liveCourseListModel = parcel.createTypedArrayList(LiveCourseModel.CREATOR)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeTypedList(liveCourseListModel)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<CourseListModel> {
                override fun createFromParcel(parcel: Parcel): CourseListModel {
                        return CourseListModel(parcel)
                }

                override fun newArray(size: Int): Array<CourseListModel?> {
                        return arrayOfNulls(size)
                }
        }
}
