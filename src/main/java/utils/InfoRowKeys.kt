package utils

/** The keys and field types of a profile's info rows. */
object InfoRowKeys {

    enum class InfoKey(val value: String) {
        EMAIL("email"), AADHAR_NUMBER("aadhar_number"), PAN_NUMBER("pan_number")
    }

    enum class FieldType(val value: String) {
        TEXT("text"), EMAIL("email"), NUMBER("number"), PERCENT("percent"), MOBILE("mobile"),
        URL_LINK("url_link"), FILE("file")
    }
}
