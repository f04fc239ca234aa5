package co.valmera.app.data.model.studentprofile.batch

import com.google.gson.annotations.SerializedName

/** A batch of a student's profile with the student's progress in it (attendance, tests and the like). */
class BatchProgressModel(
    @SerializedName("batchId") val batchId: Int = -1,
    @SerializedName("batchCode") val batchCode: String? = null,
    @SerializedName("batchName") val batchName: String? = null,
    @SerializedName("progress") val progress: ArrayList<Progress>? = null
) {
    /** One measure: its kind, label, count and the value shown (e.g. "Attendance", 24 classes, "92%"). */
    class Progress(
        @SerializedName("type") val type: Int = 0,
        @SerializedName("label") val label: String? = null,
        @SerializedName("count") val count: Int = 0,
        @SerializedName("value") val value: String? = null
    )

    /** The backend's answer: {"data": {"batches": [...]}}. */
    class Response(@SerializedName("data") val data: Data? = null) {
        class Data(@SerializedName("batches") val batches: ArrayList<BatchProgressModel>? = null)
    }
}
