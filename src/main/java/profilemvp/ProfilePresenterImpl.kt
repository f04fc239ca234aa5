/*
 * Implements ProfilePresenter against the backend. Each request runs on the io scheduler, reports
 * on the ui scheduler and is held in compositeDisposable. onViewInitialized loads the profile tabs
 * and keeps their metadata, which hasEditPermission reads afterwards. The other calls change the
 * picture, the active state or the membership and then report to the view. A result that arrives
 * after the view is detached is dropped.
 */
package profilemvp

import api.ApiService
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Loads a profile from the backend and sends the changes made on it (picture, status, removal). */
class ProfilePresenterImpl<V : ProfileView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), ProfilePresenter<V> {

    /**
     * Null until a profile load succeeds, so hasEditPermission is false before then.
     */
    private var metaData: MetaData? = null

    override fun isUserLoggedIn(): Boolean = isLoggedIn()

    override fun getLoggedInUser(): UserBaseModel = getUserBaseModel()

    override fun hasUser(): Boolean = getDataManager().getUserId() > 0

    /**
     * Built from the signed-in session, not from the loaded profile.
     */
    override fun getTutor(): TutorBaseModel {
        val tutor = TutorBaseModel()
        tutor.id = getDataManager().getUserId()
        tutor.tutorId = getDataManager().getTutorId()
        tutor.name = getDataManager().getUserName()
        return tutor
    }

    override fun hasEditPermission(): Boolean = metaData?.hasProfileEditingPermission == 1

    override fun isEditableRole(): Boolean = isTutor()

    override fun onViewInitialized(userId: Int) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().profileTabs(getDataManager().getAccessToken(), userId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                metaData = response.data?.metaData
                // The metadata is stored before this check, so it is kept even when the view has
                // gone.
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                mvpView.onTabsLoaded(response.data)
            }, { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // A failure that is not a RetrofitException reaches handleError as null.
                handleError(throwable as? RetrofitException, null, null)
            }))
    }

    override fun updateProfileImage(url: String, userId: Int) {
        val body = JsonObject()
        body.addProperty("imageUrl", url)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateProfileImage(getDataManager().getAccessToken(), userId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                // An empty url stands for a removal, and the view is told of it as one.
                if (url.isEmpty()) mvpView.onProfilePictureRemoved() else mvpView.onProfileImageUpdated(url)
            }, { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                handleError(throwable as? RetrofitException, null, null)
            }))
    }

    override fun updateActiveStatus(studentId: Int, isActive: Int) {
        // Only 1 counts as active: 1 becomes 0, and 0 or any other value becomes 1. The view
        // receives the new value only after the request succeeds.
        val newStatus = if (isActive == 1) 0 else 1
        val body = JsonObject()
        body.addProperty("isActive", newStatus)
        compositeDisposable.add(getDataManager().updateStudentStatus(getDataManager().getAccessToken(), studentId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) mvpView.onActiveStatusChanged(newStatus)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    override fun removeStudent(userId: Int) {
        compositeDisposable.add(getDataManager().removeUser(getDataManager().getAccessToken(), userId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                // Once the student is removed, the screen closes.
                if (hasView()) mvpView.closeScreen()
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /**
     * Keeps each AppPermission whose toString equals one of the given names. Names that match none
     * are dropped, and the result follows the enum's order, not the order of the arguments.
     */
    override fun buildPermissionRequests(vararg permissions: String): Array<AppPermission> =
        AppPermission.values().filter { it.toString() in permissions }.toTypedArray()
}
