/*
 * Callbacks the enquiry presenter makes after a request succeeds: the loaded enquiry or
 * activities, a changed status, batches to pick after conversion, an added student, and a
 * deletion.
 */
package presentation

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus
import mvp.BaseMvpView

/** The enquiry details screen: what the enquiry presenter shows on it. */
interface EnquiryDetailsView : BaseMvpView {
    fun onEnquiryLoaded(enquiry: Enquiry?)
    fun onActivitiesLoaded(model: EnquiryListActivityModel?)
    fun onStatusChanged(status: EnquiryStatus?)
    fun openBatchSelection(list: ArrayList<BatchBaseModel>?)
    fun onStudentAdded()
    fun finishWithResult()
}
