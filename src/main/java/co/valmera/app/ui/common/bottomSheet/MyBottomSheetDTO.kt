/*
 * A list item for a bottom sheet, holding a title, an optional image resource and a numeric id,
 * that can be marked selected and sent through a Parcel. The parcel constructor reads the fields
 * in the same order that writeToParcel writes them: title, image, id, then the selected flag as
 * one byte.
 */
package co.valmera.app.ui.common.bottomSheet

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.ui.base.Selectable

data class MyBottomSheetDTO(val title: String, val image: Int?, val id: Int): Selectable {
    /**
     * This flag is declared in the class body, so equals, hashCode, toString and copy leave it
     * out, and a copy starts unselected. It survives a round trip only through the parcel.
     */
    private var selected = false

    /**
     * readString is asserted non-null because writeToParcel always writes the non-null title.
     * readValue reads back a null image as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readInt()
    ) {
        selected = parcel.readByte() != 0.toByte()
    }

    override fun getItemId(): String = id.toString()

    override fun getItemName(): String = title

    override fun isSelected(): Boolean = selected

    override fun setIsSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeValue(image)
        parcel.writeInt(id)
        parcel.writeByte((if (selected) 1 else 0).toByte())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MyBottomSheetDTO> {
        override fun createFromParcel(parcel: Parcel): MyBottomSheetDTO = MyBottomSheetDTO(parcel)

        override fun newArray(size: Int): Array<MyBottomSheetDTO?> = arrayOfNulls(size)
    }
}
