package co.valmera.app.ui.base

import android.os.Parcelable

/** An item of a selection list: it has an id and a name, and knows whether it is selected. */
interface Selectable : Parcelable {
    fun getItemId(): String
    fun getItemName(): String
    fun isSelected(): Boolean
    fun setIsSelected(selected: Boolean)
}
