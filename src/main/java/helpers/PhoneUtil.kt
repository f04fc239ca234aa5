package helpers

import com.google.i18n.phonenumbers.PhoneNumberUtil
import javax.inject.Inject

/** Phone number helpers. */
class PhoneUtil @Inject constructor() {
    /** Splits a number into its "+<calling code>" and its national number, for the given region. */
    fun splitPhoneNumber(phone: String, countryCode: String): Pair<String, String> {
        val number = PhoneNumberUtil.getInstance().parse(phone, countryCode)
        return Pair("+" + number.countryCode, number.nationalNumber.toString())
    }
}
