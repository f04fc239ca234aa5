package co.valmera.app.ui.tutor.feemanagement.settings.structures

import co.valmera.app.data.model.payments.structure.FeeStructure
import mvp.BasePresenter2

/** A screen that shows the fee structures. */
interface StructuresView : BasePresenter2 {
    fun onStructuresLoaded(structures: ArrayList<FeeStructure>)
}
