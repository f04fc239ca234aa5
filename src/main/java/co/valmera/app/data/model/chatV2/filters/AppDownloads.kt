package co.valmera.app.data.model.chatV2.filters

import com.google.gson.annotations.SerializedName

/** The app-download filter: its section's title and its options. */
class AppDownloads {
    @SerializedName("sectionName")
    var sectionName: String? = null

    @SerializedName("appDownloadsList")
    var appDownloadsList: ArrayList<UserType>? = null
}
