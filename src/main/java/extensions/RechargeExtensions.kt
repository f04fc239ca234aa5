package extensions

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View

/** Helpers of the recharge screens. */
fun View.gone() {
    visibility = View.GONE
}

fun Boolean.visibleOrGone(): Int = if (this) View.VISIBLE else View.GONE

fun Boolean?.orFalse(): Boolean = this ?: false

/** Whether the text is there and not empty. */
fun String?.isNotNull(): Boolean = !this.isNullOrEmpty()

fun Int?.isGreaterThan(other: Int): Boolean = this != null && this > other

/** The text with its first occurrence of part coloured. */
fun String.getColoredString(part: String, color: Int = Color.parseColor("#1565C0")): SpannableString {
    val spannable = SpannableString(this)
    val start = indexOf(part)
    if (start >= 0) spannable.setSpan(ForegroundColorSpan(color), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
}
