package editcourse

import co.valmera.app.data.model.videostore.course.MultipleValidityModel

/** A tap on a plan of a course's multiple validities, or on adding one. */
interface MultipleValidityCallback {
    fun onDeleteClicked(model: MultipleValidityModel)
    fun onEditClicked(model: MultipleValidityModel)
    fun onAddClicked()
}
