package co.valmera.app.data.model.reports

import com.google.gson.annotations.SerializedName

/** The backend's answer with the user's report: one figure per line (batches, students, requests). */
data class ReportsResponse(@SerializedName("data") val data: Data? = null) {
    data class Data(@SerializedName("reports") val reports: ArrayList<ReportItem>? = null)

    data class ReportItem(
        @SerializedName("title") val title: String? = null,
        @SerializedName("value") val value: Int = 0
    )
}
