package profilemvp

import co.valmera.app.data.model.studentprofile.TabsResponseModel
import mvp.BaseMvpView

/** The user profile screen as its presenter sees it. */
interface ProfileView : BaseMvpView {
    /** The profile is loaded: its header and tabs (null when it could not be). */
    fun onTabsLoaded(response: TabsResponseModel.TabsResponse?)
    fun onActiveStatusChanged(status: Int)
    fun onProfileImageUpdated(url: String)
    fun onProfilePictureRemoved()
    /** The profile is gone (the student was removed): the screen closes. */
    fun closeScreen()
}
