package parent

import mvp.BaseMvpView

/** The add/edit parent screen as its presenter sees it. */
interface ParentView : BaseMvpView {
    /** The organisation's country code (digits), stripped from stored numbers. */
    fun getCountryIso(): String
    /** The parent was added or updated on the backend. */
    fun onParentSaved()
}
