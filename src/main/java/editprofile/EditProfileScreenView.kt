package editprofile

import co.valmera.app.data.model.payments.TutorBankDetailsModel
import co.valmera.app.ui.base.BaseActivity
import mvp.BaseMvpView

/** The edit profile screen as its presenter sees it. */
interface EditProfileScreenView : BaseMvpView {
    fun getBaseActivity(): BaseActivity
    /** The tutor's saved bank details arrived. */
    fun showBankDetails(tutorBankDetails: TutorBankDetailsModel.TutorBankDetails)
    /** The backend saved the profile. */
    fun onProfileUpdated()
}
