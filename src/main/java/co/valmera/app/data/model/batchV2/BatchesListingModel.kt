package co.valmera.app.data.model.batchV2

import co.valmera.app.data.model.base.StudentBaseModel
import com.google.gson.annotations.SerializedName

/** The batches tab's list (GET v2/users/batches): each batch with its current students. */
data class BatchesListingModel(@SerializedName("data") val data: Data? = null) {
    data class Data(@SerializedName("batches") val batches: ArrayList<BatchNew>? = null)

    /** A batch card: its name, an optional label, its current students and how many they are. */
    data class BatchNew(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("batchCode") val batchCode: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("labelDesc") val labelDesc: String? = null,
        @SerializedName("students") val students: ArrayList<StudentBaseModel>? = null,
        @SerializedName("currentStudentsCount") val currentStudentsCount: Int = 0
    )
}
