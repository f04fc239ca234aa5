/*
 * Gson fills these settings from the answer's "data" object, beside the fields inherited from
 * BaseResponseModel; a field the answer leaves out keeps the default written here.
 */
package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** The user's settings kept on the backend (yes/no/invalid flags as 1/0/-1). */
class UserSettingsModel : BaseResponseModel() {
    @SerializedName("data")
    var data: UserSettings? = null

    class UserSettings {
        @SerializedName("loginToggle")
        var loginToggle: Int = 0

        @SerializedName("apkUpdate")
        var apkUpdate: Int = -1

        @SerializedName("customGrading")
        var customGrading: Int = -1

        @SerializedName("latestApkVersionCode")
        var latestApkVersionCode: Int = 0
    }
}
