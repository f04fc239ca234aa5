package parent

import mvp.BasePresenter2

/** The add/edit parent screen as its presenter sees it. */
interface ParentView : BasePresenter2 {
    /** The organisation's country code (digits), stripped from stored numbers. */
    fun getCountryIso(): String
    /** The parent was added or updated on the backend. */
    fun onParentSaved()
}
