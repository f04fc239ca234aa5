package co.valmera.app.data.model.studentprofile.info

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * A section of a profile's info tab ("Basic Information", "Bank Details", ...): the name it is
 * saved under and the one shown, its rows, and an optional notice above them. It travels in a
 * parcel as its JSON.
 */
class InfoAdapterModel : Parcelable {
    @SerializedName("sectionName") var sectionName: String? = null
    @SerializedName("sectionNameToShow") var sectionNameToShow: String? = null
    @SerializedName("isEditable") var isEditable: Boolean? = null
    @SerializedName("subSections") var subSections: ArrayList<InfoItemModel>? = null
    @SerializedName("descriptionEmblem") var descriptionEmblem: DescriptionEmblem? = null

    /** A notice shown above the section's rows, in its own colours (hex; null keeps the defaults). */
    class DescriptionEmblem {
        @SerializedName("text") var text: String? = null
        @SerializedName("textColor") var textColor: String? = null
        @SerializedName("backgroundColor") var backgroundColor: String? = null
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<InfoAdapterModel> {
        override fun createFromParcel(source: Parcel): InfoAdapterModel =
            Gson().fromJson(source.readString(), InfoAdapterModel::class.java)

        override fun newArray(size: Int): Array<InfoAdapterModel?> = arrayOfNulls(size)
    }
}
