/*
 * Describes one course in a course-list reply, filled by Gson from JSON and passed between
 * components as a Parcelable. The three Int? fields go through writeValue and readValue, which tag
 * each value with its type and so keep null distinct from zero. The name field uses writeString.
 */
package co.valmera.app.data.model.liveClasses.courseList

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LiveCourseModel() : Parcelable {
        @Expose
        @SerializedName("subscribers")
        var subscribers: Int? = null

        /**
         * Gson reads this from either a "courseId" or an "id" key, but always writes it back out
         * as "courseId".
         */
        @Expose
        @SerializedName(value = "courseId", alternate = ["id"])
        var courseId: Int? = null

        @Expose
        @SerializedName("name")
        var name: String? = null

        @Expose
        @SerializedName("isSelected")
        var isSelected: Int? = null

        /**
         * Fields must be read in the same order writeToParcel writes them. A null written by
         * writeValue reads back as null, and the as? cast turns any non-Int value into null
         * instead of throwing.
         */
        constructor(parcel: Parcel) : this() {
                subscribers = parcel.readValue(Int::class.java.classLoader) as? Int
                courseId = parcel.readValue(Int::class.java.classLoader) as? Int
                name = parcel.readString()
                isSelected = parcel.readValue(Int::class.java.classLoader) as? Int
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeValue(subscribers)
                parcel.writeValue(courseId)
                parcel.writeString(name)
                parcel.writeValue(isSelected)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<LiveCourseModel> {
                override fun createFromParcel(parcel: Parcel): LiveCourseModel {
                        return LiveCourseModel(parcel)
                }

                override fun newArray(size: Int): Array<LiveCourseModel?> {
                        return arrayOfNulls(size)
                }
        }
}
