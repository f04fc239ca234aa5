package couponhelp

import javax.inject.Inject

/** The coupon help page's presenter: the page loads nothing, it only holds the view it shows. */
open class MvpPresenter<V> @Inject constructor() {

    var view: V? = null
        private set

    fun onAttach(view: V) {
        this.view = view
    }
}
