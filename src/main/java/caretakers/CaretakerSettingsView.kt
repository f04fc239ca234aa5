package caretakers

import co.valmera.app.data.model.caretaker.GetCaretakersModel
import mvp.BaseMvpView

/** The caretakers screen: the list on first load, and again after a change. */
interface CaretakerSettingsView : BaseMvpView {
    fun onCaretakersLoaded(model: GetCaretakersModel)
    fun onCaretakersRefreshed(model: GetCaretakersModel)
}
