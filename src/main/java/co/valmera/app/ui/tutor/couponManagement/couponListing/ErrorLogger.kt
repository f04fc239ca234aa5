/*
 * Function object that prints a Throwable's stack trace; it serves as the search stream's error
 * handler.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

object ErrorLogger : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
