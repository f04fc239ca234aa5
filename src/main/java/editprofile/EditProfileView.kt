package editprofile

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel
import mvp.BaseMvpView

/** The edit screen of a profile's info section, as its presenter sees it. */
interface EditProfileView : BaseMvpView {
    /** The backend saved the section. */
    fun onSaveSuccess(baseResponseModel: BaseResponseModel)

    /** The backend answered whether the new email is taken. */
    fun onEmailVerified(email: String?, verifyEmailResponseModel: VerifyEmailResponseModel)
}
