package createevent

import co.valmera.app.data.model.base.BatchBaseModel
import mvp.BaseMvpView

/** The screen that creates or edits a timetable event (CreateEventActivity). */
interface CreateEventView : BaseMvpView {
    fun onEventCreated(success: Boolean, isLocal: Boolean?)
    fun onEventUpdated()
    /** The tutor's batches, to pick the event's batches from. */
    fun onBatchesSelected(batches: ArrayList<BatchBaseModel>?)
    /** The event was to be saved with no batch picked. */
    fun onBatchSelectionError()
}
