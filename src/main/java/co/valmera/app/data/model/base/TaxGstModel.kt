package co.valmera.app.data.model.base

/** A tax (GST) slab: its label and its percent. */
data class TaxGstModel(val key: String, val value: Int)
