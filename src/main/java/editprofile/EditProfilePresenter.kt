/*
 * Reads the signed-in user's stored details, checks a name field, and sends profile, email and
 * info-section edits to the backend. Each request runs on the io scheduler, is observed on the ui
 * scheduler, and is added to compositeDisposable. In updateProfile and saveSection the success
 * handler writes the backend's or the sent values into the stored user before it checks for a
 * view, so storage is updated even after the screen has gone. The attached view is cast to
 * EditProfileScreenView or EditProfileView depending on the method, so it must implement the
 * interface that method uses.
 */
package editprofile

import android.widget.EditText
import api.ApiService
import co.valmera.app.R
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import permissions.AppPermission
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The signed-in user's own profile: what it shows, and saving its edits to the backend (EditProfileScreenView);
 * and a profile's info section edits (EditProfileView).
 */
class EditProfilePresenter<V : BaseMvpView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getName(): String? = getDataManager().getUserName()

    fun getProfilePicUrl(): String? = getDataManager().getUserImage()

    fun getPrimaryInfo(): String? = getDataManager().getUserMobile()

    fun getSecondaryInfo(): String? = getDataManager().getUserEmail()

    fun getDesignation(): String? = getDataManager().getUserDesignation()

    /** The signed-in tutor, whom an upload is made for. */
    fun getUploadConfig(): TutorBaseModel {
        // The same three stored values that identify the user elsewhere: user id, tutor id and
        // name.
        val tutor = TutorBaseModel()
        tutor.id = getDataManager().getUserId()
        tutor.tutorId = getDataManager().getTutorId()
        tutor.name = getDataManager().getUserName()
        return tutor
    }

    /**
     * Keeps the AppPermission constants whose toString is among the given strings, in enum order;
     * a string that matches no constant adds nothing, and repeating a string does not repeat its
     * permission.
     */
    fun buildPermissionRequest(vararg permissions: String): Array<AppPermission> =
        AppPermission.values().filter { it.toString() in permissions }.toTypedArray()

    /** A name of at least 3 characters; else the field shows why. */
    fun isNameValid(field: EditText): Boolean {
        // A null text counts as empty, and the trim means "ab " is only 2 characters long, so it
        // gets the at-least-3 message.
        val name = field.text?.toString()?.trim() ?: ""
        if (name.length >= 3) return true
        field.error = field.context.getString(if (name.isEmpty()) R.string.name_cant_be_empty else R.string.name_should_be_at_least_3_char)
        // Puts the cursor in the field that now shows the error.
        field.requestFocus()
        return false
    }

    fun fetchBankDetails() {
        // A response without data shows nothing; an error that is not a RetrofitException reaches
        // handleError as null.
        compositeDisposable.add(getDataManager().getTutorBankDetails(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val details = response.data ?: return@subscribe
                if (hasView()) (mvpView as EditProfileScreenView).showBankDetails(details)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** Saves the profile; a null picture keeps the current one. The stored user follows the backend. */
    fun updateProfile(name: String, designation: String, profilePic: String?, beneficiaryName: String,
                      accountNumber: String, ifscCode: String) {
        val body = JsonObject()
        body.addProperty("name", name.trim())
        body.addProperty("designation", designation.trim())
        // Gson stores a null profilePic as JSON null, so the key is always in the body.
        body.addProperty("profilePic", profilePic)
        // Bank fields are sent only for a tutor; for anyone else those parameters are ignored.
        if (isTutor()) {
            body.addProperty("beneficiaryName", beneficiaryName.trim())
            body.addProperty("accountNumber", accountNumber.trim())
            body.addProperty("ifscCode", ifscCode.trim())
        }
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateProfile(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val user = if (response.has("data") && response.get("data").isJsonObject) response.getAsJsonObject("data") else null
                if (user != null) {
                    getDataManager().setUserName(user.get("name")?.asString)
                    // A null designation from the backend is stored as null and clears the old
                    // one.
                    getDataManager().setUserDesignation(user.get("designation")?.takeUnless { it.isJsonNull }?.asString)
                    // The image is stored only when imageUrl is present and not JSON null, so
                    // otherwise the current image stays.
                    user.get("imageUrl")?.takeUnless { it.isJsonNull }?.asString?.let { getDataManager().setUserImageUrl(it) }
                }
                // Storage is already updated, so only the screen callbacks are skipped when the
                // view is gone.
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                (mvpView as EditProfileScreenView).onProfileUpdated()
            }, { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                handleError(throwable as? RetrofitException, null, null)
            }))
    }

    // ---- a profile's info section (EditUserProfile)

    fun attachView(view: V) = onAttach(view)

    val mobileNumber: String?
        get() = getDataManager().getUserMobile()

    fun getCurrentEmail(): String? = getDataManager().getUserEmail()

    fun getPermissionRequests(vararg permissions: String): Array<AppPermission> = getPermissionArray(*permissions)

    /** Asks whether the new email is free; the view goes on from onEmailVerified. */
    fun sendEmailOtp(email: String?) {
        val body = JsonObject()
        // A null email is sent as JSON null. The trimmed email is also what the view gets back.
        body.addProperty("email", email?.trim())
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().verifyProfileEmail(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                (mvpView as EditProfileView).onEmailVerified(email?.trim(), response)
            }, { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** Saves the section's rows for the user; the signed-in user's own name and email follow. */
    fun saveSection(userId: Int, items: List<InfoItemModel>) {
        val values = JsonObject()
        // Rows without a key are skipped, and a null value is sent as "". When two rows share a
        // key, the later row's value is the one sent.
        items.forEach { item -> item.key?.let { values.addProperty(it, item.value ?: "") } }
        val body = JsonObject()
        body.addProperty("userId", userId)
        body.add("values", values)
        compositeDisposable.add(getDataManager().saveProfileSections(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (userId == getDataManager().getUserId()) {
                    values.get("name")?.asString?.let { getDataManager().setUserName(it) }
                    values.get("email")?.asString?.let { getDataManager().setUserEmail(it) }
                }
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                (mvpView as EditProfileView).onSaveSuccess(response)
            }, { throwable ->
                if (!hasView()) return@subscribe
                mvpView.hideLoading()
                handleError(throwable as? RetrofitException, null, null)
            }))
    }
}
