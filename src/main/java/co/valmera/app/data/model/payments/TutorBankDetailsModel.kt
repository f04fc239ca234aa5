package co.valmera.app.data.model.payments

import com.google.gson.annotations.SerializedName

/** The tutor's bank account for payouts, as the backend holds it (blank fields not yet given). */
class TutorBankDetailsModel {
    @SerializedName("data")
    var data: TutorBankDetails? = null

    class TutorBankDetails {
        @SerializedName("beneficiaryName")
        var beneficiaryName: String? = null

        @SerializedName("accountNumber")
        var accountNumber: String? = null

        @SerializedName("ifscCode")
        var ifscCode: String? = null
    }
}
