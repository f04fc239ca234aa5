/*
 * Gson reads the category list into data, and each CategoryResponse can also travel between
 * Android components as a Parcelable. The parcel constructor reads id, name, maxSubCategory and
 * subCat in the same order writeToParcel writes them, so changing one side means changing the
 * other.
 */
package co.valmera.app.data.model.videostore.categories

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.SerializedName

/** Course categories: {"data": [category]}. */
class CategoryResponseModel {
    @SerializedName("data")
    var data: ArrayList<CategoryResponse>? = null

    /** A course category (id -1: none picked yet), its subcategories and how many of them may be picked. */
    class CategoryResponse() : Parcelable {
        @SerializedName("id") var id: Int? = null
        @SerializedName("name") var name: String? = null
        @SerializedName("maxSubCategory") var maxSubCategory: Int? = null
        @SerializedName("subCat") var subCat: ArrayList<NameId>? = null

        constructor(parcel: Parcel) : this() {
            // readValue pairs with writeValue, so a null id or maxSubCategory survives the round
            // trip.
            id = parcel.readValue(Int::class.java.classLoader) as Int?
            name = parcel.readString()
            maxSubCategory = parcel.readValue(Int::class.java.classLoader) as Int?
            subCat = parcel.createTypedArrayList(NameId.CREATOR)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(id)
            parcel.writeString(name)
            parcel.writeValue(maxSubCategory)
            // A null subCat is written as a marker that createTypedArrayList reads back as null.
            parcel.writeTypedList(subCat)
        }

        override fun describeContents(): Int = 0

        /**
         * Naming the companion CREATOR exposes it as the static field that Android looks up.
         */
        companion object CREATOR : Parcelable.Creator<CategoryResponse> {
            override fun createFromParcel(parcel: Parcel): CategoryResponse = CategoryResponse(parcel)
            override fun newArray(size: Int): Array<CategoryResponse?> = arrayOfNulls(size)
        }
    }
}
