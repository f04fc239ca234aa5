package helpers

import android.view.View

/** A backend flag (1 on, anything else off). */
fun isFlagOn(flag: Int?): Boolean = flag == 1

fun isTrue(value: Boolean?): Boolean = value == true

/** VISIBLE when shown, else GONE. */
fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

@JvmName("visibilityOf")
fun Boolean.toVisibility(): Int = toVisibility(this)
