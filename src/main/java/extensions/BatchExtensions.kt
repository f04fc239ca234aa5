package extensions

import java.net.URLDecoder

/** Whether the text has any characters. */
fun String?.hasValue(): Boolean = !this.isNullOrEmpty()

/** Whether a 0/1 flag is on. */
fun Int?.isEnabled(): Boolean = this == 1

/** Whether a link's parameter is still URL-encoded. */
fun String.needsDecoding(): Boolean = contains('%')

/** The URL-decoded text of a link's parameter. */
fun String.decode(): String = URLDecoder.decode(this, "UTF-8")
