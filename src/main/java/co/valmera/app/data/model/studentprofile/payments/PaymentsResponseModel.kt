package co.valmera.app.data.model.studentprofile.payments

import co.valmera.app.data.model.payments.transactions.FeeTransaction
import com.google.gson.annotations.SerializedName

/** A student's instalments as the profile's payments tab and listing show them: due, upcoming, paid. */
class PaymentsResponseModel {
    @SerializedName("data")
    var data: Data? = null

    class Data {
        @SerializedName("responseData")
        var responseData: ResponseData? = null

        class ResponseData {
            @SerializedName("instalmentData")
            var instalmentData: InstalmentData? = null
        }
    }

    /** Unpaid instalments past or at their due date, unpaid ones still to come, and paid ones. */
    class InstalmentData {
        @SerializedName("dueInstalments")
        var dueInstalments: ArrayList<FeeTransaction>? = null

        @SerializedName("upcomingInstalments")
        var upcomingInstalments: ArrayList<FeeTransaction>? = null

        @SerializedName("paidInstalments")
        var paidInstalments: ArrayList<FeeTransaction>? = null
    }
}
