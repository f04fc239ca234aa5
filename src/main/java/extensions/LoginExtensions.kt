package extensions

import android.app.Activity
import android.provider.Settings
import android.util.Patterns
import android.view.View
import constants.AppConstants

/** Whether the text has any characters. */
fun String?.hasText(): Boolean = !this.isNullOrEmpty()

/** Whether a "true"/"false" setting is on. */
fun String?.isTrue(): Boolean = this.equals("true", ignoreCase = true)

/** Whether a feature flag setting ("1", "true" or "yes") is on. */
fun String?.isFlagOn(): Boolean = this != null && (this == "1" || isTrue() || equals("yes", ignoreCase = true))

/** Whether a YesNo value is YES. */
fun Int?.isYes(): Boolean = this == AppConstants.YesNo.YES.value

/** Whether a YesNo value is NO. */
fun Int?.isNo(): Boolean = this == AppConstants.YesNo.NO.value

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** A 10-digit mobile number. */
fun String.isValidMobile(): Boolean = matches(Regex("\\d{10}"))

/** Whether the number matches the org's mobile pattern, or is a valid mobile when there is none. */
fun String.matchesMobilePattern(regex: Regex?): Boolean = regex?.matches(this) ?: isValidMobile()

/** VISIBLE when true, else GONE. */
fun Boolean?.toVisibility(): Int = if (this == true) View.VISIBLE else View.GONE

/** This device's id (Settings.Secure.ANDROID_ID). */
fun Activity.getDeviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
