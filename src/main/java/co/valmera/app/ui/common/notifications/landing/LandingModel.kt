/*
 * Holds a name, a value and two NameId parameters that Gson can fill from the JSON keys of the
 * same names and that Android can pass between components as a Parcel. A Parcel is read back by
 * position, so writeToParcel and the Parcel constructor must handle the fields in the same order:
 * string, string, parcelable, parcelable.
 */
package co.valmera.app.ui.common.notifications.landing

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LandingModel() : Parcelable {

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("value")
    var value: String? = null

    @Expose
    @SerializedName("paramOne")
    var paramOne: NameId? = null

    @Expose
    @SerializedName("paramTwo")
    var paramTwo: NameId? = null

    /**
     * Rebuilds the object by reading in exactly the order writeToParcel writes. The NameId class
     * loader is needed to recreate the nested parcelables, and a null param that was written comes
     * back as null.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        value = parcel.readString()
        paramOne = parcel.readParcelable(NameId::class.java.classLoader)
        paramTwo = parcel.readParcelable(NameId::class.java.classLoader)
    }

    override fun toString(): String {
        return (("Name: " + this.name) + "\n" + "Value: " + this.value) + "\n" + "ParamOne: " + this.paramOne + "\n" + "ParamTwo: " + this.paramTwo
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
        parcel.writeParcelable(paramOne, flags)
        parcel.writeParcelable(paramTwo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a field named CREATOR when unparcelling, and createFromParcel hands the
     * work to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<LandingModel> {
        override fun createFromParcel(parcel: Parcel): LandingModel {
            return LandingModel(parcel)
        }

        override fun newArray(size: Int): Array<LandingModel?> {
            return arrayOfNulls(size)
        }
    }
}
