/*
 * Turns null checks into plain functions: a flag of exactly 1 is international, and anything else,
 * null included, is domestic. A null Boolean counts as false, and toVisibility just calls
 * visibilityOf.
 */
package extensions

import android.view.View

/** Small checks of nullable values, and the organisation's domestic/international flag. */
object ViewUtils {

    fun isInternational(isInternational: Int?): Boolean = isInternational == 1

    fun isDomestic(isInternational: Int?): Boolean = !isInternational(isInternational)

    fun isNotNullOrEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    fun hasLength(length: Int?, expected: Int): Boolean = length == expected

    fun visibilityOf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    fun toVisibility(visible: Boolean): Int = visibilityOf(visible)

    fun isTrue(value: Boolean?): Boolean = value == true

    fun orFalse(value: Boolean?): Boolean = value ?: false
}
