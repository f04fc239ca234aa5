package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A folder of the courses' content, as the global folder picker lists it. */
class FolderDetailsResult {
    @Expose
    @SerializedName("folderId")
    var folderId: Int? = null

    @Expose
    @SerializedName("folderName")
    var folderName: String? = null

    @Expose
    @SerializedName("hasSubFolders")
    var hasSubFolders: Boolean? = null
}
