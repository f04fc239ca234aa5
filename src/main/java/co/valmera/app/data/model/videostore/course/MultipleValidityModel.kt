package co.valmera.app.data.model.videostore.course

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One plan of a course with multiple validities: its price and discount (rupees), the price to pay
 * with the handling charge (finalPrice), its validity (dateValue of dateType: 1 days, 2 months,
 * 3 years), and whether it is the promoted plan (1).
 */
class MultipleValidityModel(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("price") var price: Float? = null,
    @SerializedName("discount") var discount: Float? = null,
    @SerializedName("finalPrice") var finalPrice: Float? = null,
    @SerializedName("dateValue") var dateValue: Int? = null,
    @SerializedName("dateType") var dateType: Int? = null,
    @SerializedName("isPromoted") var isPromoted: Int? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readValue(Float::class.java.classLoader) as Float?,
        parcel.readValue(Float::class.java.classLoader) as Float?,
        parcel.readValue(Float::class.java.classLoader) as Float?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeValue(price)
        parcel.writeValue(discount)
        parcel.writeValue(finalPrice)
        parcel.writeValue(dateValue)
        parcel.writeValue(dateType)
        parcel.writeValue(isPromoted)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MultipleValidityModel> {
        override fun createFromParcel(parcel: Parcel): MultipleValidityModel = MultipleValidityModel(parcel)
        override fun newArray(size: Int): Array<MultipleValidityModel?> = arrayOfNulls(size)
    }
}
