/*
 * Holds the pinned chat text, which is null when nothing is pinned, and passes it between
 * components as a Parcelable whose only written field is message.
 */
package co.valmera.app.data.model.hms

import android.os.Parcel
import android.os.Parcelable

/** The chat message pinned in the session, if any. */
data class PinnedChatData(val message: String? = null) : Parcelable {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(message)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PinnedChatData> {
        override fun createFromParcel(parcel: Parcel): PinnedChatData = PinnedChatData(parcel.readString())

        override fun newArray(size: Int): Array<PinnedChatData?> = arrayOfNulls(size)
    }
}
