package co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails

import mvp.BasePresenter2

/** A screen that adds or changes caretakers: told when the backend has kept it. */
interface CownerDetailsView : BasePresenter2 {
    fun onCaretakerSaved()
}
