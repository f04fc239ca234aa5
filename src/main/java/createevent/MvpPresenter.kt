package createevent

import co.valmera.app.data.model.base.BatchBaseModel
import mvp.DetachablePresenter
import java.util.Calendar

/** The presenter of the create-event screen: the batches to pick from, and saving the event. */
interface MvpPresenter<V : CreateEventView> : DetachablePresenter<V> {
    fun attachView(view: V) = onAttach(view)
    fun fetchBatches()
    /** Creates the event for the picked ones of batches; eventDateTime is "yyyy-MM-dd HH:mm:ss". */
    fun createEvent(eventName: String, batches: ArrayList<BatchBaseModel>?, eventDateTime: String, notifyStudents: Boolean)
    fun updateEvent(eventId: Int, eventDateTime: String, eventName: String, notifyStudents: Boolean)
    /** Whether the calendar's day at hour:minute is already past. */
    fun isInvalidEventTime(calendar: Calendar, hour: Int, minute: Int): Boolean
    /** The names of the picked batches, comma separated. */
    fun getSelectedBatchesText(batches: ArrayList<BatchBaseModel>?): String
}
