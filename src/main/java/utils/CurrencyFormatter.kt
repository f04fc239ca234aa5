package utils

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

    companion object {
        private const val SYMBOL = "\u20B9"
        private val instance = CurrencyFormatter()

        @JvmStatic
        fun getInstance(): CurrencyFormatter = instance
    }
}
