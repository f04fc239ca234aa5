/*
 * Gson fills each permission from JSON, and Parcelable lets a list of them move between screens.
 * The parcel constructor reads key, name and isEnabled in the same order writeToParcel writes
 * them, so reordering one side breaks the other.
 */
package co.valmera.app.data.model.videostore.overview

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** One permission a course's owner shares with its resellers (on: 1). */
class SharedPermission(
    @SerializedName("key") var key: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("isEnabled") var isEnabled: Int = 0
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(name)
        // writeInt suits the non-null isEnabled, while key and name go through writeString, which
        // also carries null.
        parcel.writeInt(isEnabled)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SharedPermission> {
        override fun createFromParcel(parcel: Parcel): SharedPermission = SharedPermission(parcel)
        override fun newArray(size: Int): Array<SharedPermission?> = arrayOfNulls(size)
    }
}
