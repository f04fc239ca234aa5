package co.valmera.app.data.model.caretaker

import co.valmera.app.data.model.base.TutorBaseModel
import com.google.gson.annotations.SerializedName

/** The backend's caretakers of a list (fee management or enquiries). */
class GetCaretakersModel {
    @SerializedName("data")
    var getCaretakers: Caretakers? = null

    class Caretakers {
        @SerializedName("caretakers")
        var caretakerList: ArrayList<TutorBaseModel> = ArrayList()
    }
}
