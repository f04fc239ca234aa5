package com.xprep.library.doodling.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * Stand-in for the xprep doodling library's picked image (the library is not served here): its
 * file path and its uri.
 */
class SelectedFile(val path: String?, val uri: Uri?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readParcelable(Uri::class.java.classLoader))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeParcelable(uri, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SelectedFile> {
        override fun createFromParcel(parcel: Parcel) = SelectedFile(parcel)
        override fun newArray(size: Int): Array<SelectedFile?> = arrayOfNulls(size)
    }
}
