package co.valmera.app.ui.tutor.feemanagement.settings.structures

import co.valmera.app.data.model.payments.structure.FeeStructure
import mvp.BaseMvpView

/** A screen that shows the fee structures. */
interface StructuresView : BaseMvpView {
    fun onStructuresLoaded(structures: ArrayList<FeeStructure>)
}
