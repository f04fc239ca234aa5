/*
 * Per-session flags, a pinned chat and a blocked list, written to an Android Parcel and read back.
 * writeToParcel and createFromParcel must handle the fields in the same order.
 */
package co.valmera.app.data.model.hms

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class HMSMetaDataValues(
    val pin: PinnedChatData? = PinnedChatData(),
    var pc: Boolean = false,
    val blocked: ArrayList<String>? = ArrayList(),
    var hr: Boolean = true,
    var mic: Boolean = true,
    var cam: Boolean = true,
    var chat: Boolean = true,
): Parcelable {
    /**
     * Declared in the body, so data-class equals, copy and toString ignore it.
     */
    @SerializedName(value = "noChats")
    var noChats: Boolean = false

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A 0/1 marker tells the reader whether PinnedChatData bytes follow; a null pin writes
        // only 0.
        if (pin == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            pin.writeToParcel(out, flags)
        }
        out.writeInt(if (pc) 1 else 0)
        out.writeStringList(blocked)
        out.writeInt(if (hr) 1 else 0)
        out.writeInt(if (mic) 1 else 0)
        out.writeInt(if (cam) 1 else 0)
        out.writeInt(if (chat) 1 else 0)
        // Written last because createFromParcel sets it after building the object.
        out.writeInt(if (noChats) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HMSMetaDataValues> {
        override fun createFromParcel(parcel: Parcel): HMSMetaDataValues {
            // Reads in constructor order, matching writeToParcel, then restores noChats.
            return HMSMetaDataValues(
                if (parcel.readInt() == 0) null else PinnedChatData.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                parcel.createStringArrayList(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            ).apply { noChats = parcel.readInt() != 0 }
        }

        override fun newArray(size: Int): Array<HMSMetaDataValues?> {
            return arrayOfNulls(size)
        }
    }
}
