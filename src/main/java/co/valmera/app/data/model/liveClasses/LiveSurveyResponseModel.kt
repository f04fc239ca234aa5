/*
 * Gson fills this class from the survey JSON, and it can travel as a Parcelable. ratingTexts
 * starts as an empty list, and a null list read from a parcel also becomes empty.
 */
package co.valmera.app.data.model.liveClasses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A question of a live session's feedback survey: "rating" (stars) or "input" (text, with the rating's labels). */
class LiveSurveyResponseModel() : Parcelable {
    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("isRequired")
    var isRequired: Int? = null

    @Expose
    @SerializedName("ratingTexts")
    var ratingTexts: ArrayList<String> = arrayListOf()

    constructor(parcel: Parcel) : this() {
        // readValue pairs with writeValue, which records a type tag, so a null id comes back as
        // null. The as? cast also yields null instead of throwing if the value is not an Int.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        type = parcel.readString()
        isRequired = parcel.readValue(Int::class.java.classLoader) as? Int
        // The reads follow the written order exactly: id, name, type, isRequired, then
        // ratingTexts.
        ratingTexts = parcel.createStringArrayList() ?: arrayListOf()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeValue(isRequired)
        parcel.writeStringList(ratingTexts)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LiveSurveyResponseModel> {
        override fun createFromParcel(parcel: Parcel): LiveSurveyResponseModel = LiveSurveyResponseModel(parcel)
        override fun newArray(size: Int): Array<LiveSurveyResponseModel?> = arrayOfNulls(size)
    }
}
