package caretakers

import co.valmera.app.data.model.caretaker.GetCaretakersModel
import mvp.BasePresenter2

/** The caretakers screen: the list on first load, and again after a change. */
interface CaretakerSettingsView : BasePresenter2 {
    fun onCaretakersLoaded(model: GetCaretakersModel)
    fun onCaretakersRefreshed(model: GetCaretakersModel)
}
