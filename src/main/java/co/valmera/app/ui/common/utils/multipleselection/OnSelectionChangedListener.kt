package co.valmera.app.ui.common.utils.multipleselection

import co.valmera.app.ui.base.Selectable

/** Told when a row of the multiple-selection list is checked or unchecked. */
interface OnSelectionChangedListener {
    fun onSelectionChanged(selectable: Selectable, isChecked: Boolean)
}
