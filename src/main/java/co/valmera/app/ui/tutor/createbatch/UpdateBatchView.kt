package co.valmera.app.ui.tutor.createbatch

import co.valmera.app.data.model.base.NameId
import com.google.gson.JsonObject
import mvp.BaseMvpView

/** A screen that creates or changes a batch: told the subjects to pick from and when the backend has kept the batch. */
interface UpdateBatchView : BaseMvpView {
    /** The organisation's subjects, and the ids of those the batch has. */
    fun onSubjectsLoaded(subjects: ArrayList<NameId>, batchSubjectIds: Set<Int>) {}

    /** The kept batch's details (the backend's "batch"). */
    fun onBatchSaved(batch: JsonObject)
}
