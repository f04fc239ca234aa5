package co.valmera.app.data.model.batch.list

import com.google.gson.annotations.SerializedName

/** The backend's answer with the batches the user (or a parent's child) is in. */
data class BatchesListResponse(@SerializedName("data") val data: Data? = null) {
    data class Data(@SerializedName("batches") val batches: ArrayList<BatchItem>? = null)

    /** One batch of the list: its code, name and number of students. */
    data class BatchItem(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("batchCode") val batchCode: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("studentsCount") val studentsCount: Int = 0
    )
}
