package editprofile

import co.valmera.app.data.model.payments.TutorBankDetailsModel
import co.valmera.app.ui.base.BaseActivity
import mvp.BasePresenter2

/** The edit profile screen as its presenter sees it. */
interface EditProfileScreenView : BasePresenter2 {
    fun getBaseActivity(): BaseActivity
    /** The tutor's saved bank details arrived. */
    fun showBankDetails(tutorBankDetails: TutorBankDetailsModel.TutorBankDetails)
    /** The backend saved the profile. */
    fun onProfileUpdated()
}
