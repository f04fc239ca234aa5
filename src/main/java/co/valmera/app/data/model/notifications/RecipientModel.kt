/*
 * A recipient that both Gson and Parcel can build. The no-arg primary constructor lets Gson create
 * it with name null, value 0 and isSelected false. The secondary constructor rebuilds it from a
 * Parcel in the order that writeToParcel writes it.
 */
package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** One recipient a notification can go to (a batch, a course, an app-downloads group): its name and value (id). */
class RecipientModel() : Parcelable {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("value")
    var value: Int = 0

    @SerializedName("isSelected")
    var isSelected: Boolean = false

    /**
     * Reads name, value and isSelected in the order writeToParcel writes them; changing one side
     * alone breaks the other.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        value = parcel.readInt()
        // The boolean travels as a byte: 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        isSelected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(value)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR, which gives the class the static CREATOR field that
     * Parcelable reading looks for.
     */
    companion object CREATOR : Parcelable.Creator<RecipientModel> {
        override fun createFromParcel(parcel: Parcel): RecipientModel = RecipientModel(parcel)
        override fun newArray(size: Int): Array<RecipientModel?> = arrayOfNulls(size)
    }
}
