package co.valmera.app.data.model.studentprofile.info

import com.google.gson.annotations.SerializedName

/**
 * One row of a profile's info section: its label, key and value, its field type (utils.InfoRowKeys
 * FieldType), whether it may be edited and must be filled, and the pattern its value must match.
 * uploadFile marks a file row whose value is a picked local file still to be sent.
 */
class InfoItemModel {
    @SerializedName("key") var key: String = ""
    @SerializedName("value") var value: String? = null
    @SerializedName("subSectionName") var subSectionName: String? = null
    @SerializedName("type") var type: String? = null
    @SerializedName("isValueEditable") var isValueEditable: Boolean? = null
    @SerializedName("isMandatory") var isMandatory: Boolean? = null
    @SerializedName("regularExpression") var regularExpression: String? = null
    @SerializedName("paymentMethodKey") var paymentMethodKey: String? = null
    @SerializedName("uploadFile") var uploadFile: Boolean = false
}
