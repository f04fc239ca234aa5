package co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails

import mvp.BaseMvpView

/** A screen that adds or changes caretakers: told when the backend has kept it. */
interface CownerDetailsView : BaseMvpView {
    fun onCaretakerSaved()
}
