package utils

import android.app.Activity
import android.content.Intent
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Writes amounts as money, with the rupee sign and Indian digit grouping: "₹1,18,000" or "₹1,180.50". */
class CurrencyFormatter private constructor() {

    /** The amount with at most two decimals; text that is not a number is shown as is. */
    fun formatAmount(amount: String?): String = format(amount, "#,##,##0.##")

    /** The same as formatAmount. */
    fun format(amount: String?): String = formatAmount(amount)

    /** The amount with exactly precision decimals. */
    fun formatAmountWithPrecision(amount: String?, precision: Int): String =
        format(amount, if (precision > 0) "#,##,##0." + "0".repeat(precision) else "#,##,##0")

    private fun format(amount: String?, pattern: String): String {
        val value = amount?.toDoubleOrNull() ?: return amount ?: ""
        return SYMBOL + DecimalFormat(pattern, DecimalFormatSymbols(Locale.ENGLISH)).format(value)
    }

    /** The units of a course's validity by their ids (a course's expiryDateType). */
    val expiryDateTypes: HashMap<Int, String> = hashMapOf(1 to "Days", 2 to "Months", 3 to "Years")

    /** Shares a coupon: its name and code with the app's store link, by any app or by WhatsApp. */
    fun share(activity: Activity, appText: String, name: String?, code: String?) =
        share(activity, appText, name, code, 1)

    /** isGenericShare 1: the system's share sheet; otherwise WhatsApp. */
    fun share(activity: Activity, appText: String, name: String?, code: String?, isGenericShare: Int) {
        val text = listOfNotNull(name, code?.let { "Use code $it" }, appText).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (isGenericShare != 1) intent.setPackage("com.whatsapp")
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else if (isGenericShare == 1) {
            activity.startActivity(Intent.createChooser(intent, name))
        }
    }

    /** A name's initials, of its first two words, in capitals: "Asha Rao Iyer" gives "AR". */
    fun getInitials(name: String): String =
        name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }

    companion object {
        private const val SYMBOL = "\u20B9"
        private val instance = CurrencyFormatter()

        @JvmStatic
        fun getInstance(): CurrencyFormatter = instance
    }
}
