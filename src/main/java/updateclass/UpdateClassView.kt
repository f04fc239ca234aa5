package updateclass

import mvp.BaseMvpView

/** The create-class and edit-class screens as their presenter sees them; each overrides what it shows. */
interface UpdateClassView : BaseMvpView {
    /** A new class (or a week of classes) was saved. */
    fun onBatchSaved() {}
    fun onSubjectsFetched() {}
    fun onFacultiesFetched() {}
    fun showSelectedSubject() {}
    fun showSelectedFaculty() {}
    /** An edited class was saved. */
    fun onClassSaved() {}
    fun onTimingUpdated() {}
    fun onSubjectsUpdated() {}
    fun onFacultiesUpdated() {}
    fun onNetworkError() {}
}
