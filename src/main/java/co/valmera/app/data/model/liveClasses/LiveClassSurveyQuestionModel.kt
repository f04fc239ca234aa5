package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An answer to a feedback survey question, as it goes to the backend. */
class LiveClassSurveyQuestionModel {
    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("isRequired")
    var isRequired: Int? = null

    @Expose
    @SerializedName("answerText")
    var answerText: String? = null
}
