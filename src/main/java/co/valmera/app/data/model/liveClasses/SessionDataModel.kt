/*
 * Carries the dialog's texts and a list of session timing strings from the code that opens the
 * dialog to the dialog itself, as a Parcelable in which every field may be null.
 */
package co.valmera.app.data.model.liveClasses

import android.os.Parcel
import android.os.Parcelable

/**
 * What the session info dialog (SessionInfoDialogFragment) shows: a picture, a heading and a
 * sub-heading, the session's timings and the two buttons' texts.
 */
class SessionDataModel() : Parcelable {
    var imageUrl: String? = null
    var headingText: String? = null
    var subHeadingText: String? = null
    var leftButtonText: String? = null
    var rightButtonText: String? = null
    var sessionList: ArrayList<String>? = null

    /**
     * Reads the six fields in the same order writeToParcel writes them; strings written as null
     * come back null.
     */
    constructor(parcel: Parcel) : this() {
        imageUrl = parcel.readString()
        headingText = parcel.readString()
        subHeadingText = parcel.readString()
        leftButtonText = parcel.readString()
        rightButtonText = parcel.readString()
        // createStringArrayList returns null when writeStringList was given null, so a missing
        // sessionList stays null instead of becoming an empty list.
        sessionList = parcel.createStringArrayList()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageUrl)
        parcel.writeString(headingText)
        parcel.writeString(subHeadingText)
        parcel.writeString(leftButtonText)
        parcel.writeString(rightButtonText)
        parcel.writeStringList(sessionList)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SessionDataModel> {
        override fun createFromParcel(parcel: Parcel): SessionDataModel = SessionDataModel(parcel)
        override fun newArray(size: Int): Array<SessionDataModel?> = arrayOfNulls(size)
    }
}
