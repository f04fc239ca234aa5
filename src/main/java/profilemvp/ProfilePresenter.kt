package profilemvp

import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import mvp.DetachablePresenter
import permissions.AppPermission

/** The user profile screen's presenter: loads a profile, changes its picture and status. */
interface ProfilePresenter<V : ProfileView> : DetachablePresenter<V> {
    fun isUserLoggedIn(): Boolean
    fun getLoggedInUser(): UserBaseModel
    /** A signed-in user is present (getTutor reads from that user). */
    fun hasUser(): Boolean
    fun getTutor(): TutorBaseModel
    /** The viewer may edit the loaded profile (the backend says so). */
    fun hasEditPermission(): Boolean
    /** The viewer's role edits the profile's batches (a tutor). */
    fun isEditableRole(): Boolean
    /** Loads the profile of the user. */
    fun onViewInitialized(userId: Int)
    /** Sets the user's picture to the url; an empty url removes it. */
    fun updateProfileImage(url: String, userId: Int)
    /** Flips a student's active state (1 to 0, else to 1). */
    fun updateActiveStatus(studentId: Int, isActive: Int)
    /** Removes the student from the organisation. */
    fun removeStudent(userId: Int)
    /** The app's permissions of the given Android permission names. */
    fun buildPermissionRequests(vararg permissions: String): Array<AppPermission>
}
