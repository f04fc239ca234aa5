/*
 * Declares the members the app's view models share, each with a default body, so an implementing
 * class overrides only what it uses. The defaults are not all a no. The three connectivity checks
 * answer true, while the attachment, visibility, role and setting checks answer false. The getters
 * give null, an empty array or list, or a new model, and getPreferenceValue gives zero.
 */
package co.valmera.app.ui.base

import android.os.Bundle
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import permissions.AppPermission

/**
 * What the view models share: BaseViewModel implements the session, org and error handling, and
 * the screen view models implement it by handing on to BaseViewModel. A member that a view model
 * does not implement does nothing, or answers no.
 */
interface BaseViewModelContract {
    /**
     * Both error entry points take a nullable error, so an implementation has to cope with a
     * failure that came without a RetrofitException.
     */
    fun handleError(e: RetrofitException?, extras: Bundle?, tag: String?) {}
    fun handleApiError(error: RetrofitException?, bundle: Bundle?, tag: String?) {}
    fun handleRetryAction(bundle: Bundle?, msg: String?) {}
    fun retryAction(extras: Bundle?, tag: String?) {}
    fun syncSession(isLocal: Boolean) {}
    fun trackEvent(type: Int?, fragment: String?, action: String?, subType: String?, sourceType: String?) {}
    fun loadFeeSettings(tutorId: Int) {}
    /**
     * The default of isSplash belongs to this declaration, and an override cannot redeclare it. A
     * call without the argument therefore passes false to whichever implementation runs.
     */
    fun loadOrgDetails(isSplash: Boolean = false) {}
    fun refreshPushToken(orgCode: String?) {}
    fun createLead(instalmentId: Int?) {}

    fun storeUserDetails(loginDetails: UserLoginDetails?) {}
    fun storeGuestDetails(loginDetails: GuestLoginDetails?) {}
    fun storeLoginDetails(loginDetails: UserLoginDetails?) {}
    fun storeParentDetails(loginDetails: ParentLoginDetails?) {}
    fun storeStudentDetails(loginDetails: StudentLoginDetails?) {}
    fun storeTutorDetails(loginDetails: TutorLoginDetails?) {}

    fun showProgress(show: Boolean) {}
    fun showErrorDialog(tag: Int?, errMsg: String?, title: String?, positiveText: String?, negativeText: String?) {}
    fun showApiError(error: RetrofitException?, bundle: Bundle?, tag: String?) {}
    fun showBundleMessage(bundle: Bundle?, tag: String?) {}
    fun showEmailOrMobileDialog(type: Int?, getText: String, mobile: String, email: String, countryExt: String) {}

    /**
     * Because these answer true by default, a view model that does not override them treats the
     * device as online and goes on to make its requests.
     */
    fun hasInternet(): Boolean = true
    fun isInternetAvailable(): Boolean = true
    fun isOnline(): Boolean = true
    /**
     * Without an override the view counts as detached and hidden, so code gated on these checks
     * does nothing.
     */
    fun isAttached(): Boolean = false
    fun isViewAttached(): Boolean = false
    fun isViewVisible(): Boolean = false
    fun isGuestLoginEnabled(): Boolean = false

    fun getOrganizationDetails(): OrganizationDetails? = null
    fun getOrgDetails(): OrganizationDetails? = null
    fun getHelpVideos(): ArrayList<HelpVideoData>? = null
    /**
     * A new, empty UserBaseModel on each call; changes made to it are not kept anywhere.
     */
    fun getUserBaseModel(): UserBaseModel = UserBaseModel()
    fun getPreferenceValue(): Int = 0
    fun hasLinkedChildren(): Boolean = false
    fun isPreferenceEnabled(): Boolean = false
    fun isOrgPaymentEnabled(): Boolean = false
    fun isLoggedIn(): Boolean = false
    fun isTutor(): Boolean = false
    fun isPremium(): Boolean = false
    fun isFaculty(): Boolean = false
    fun isStudent(): Boolean = false
    fun isParent(): Boolean = false
    fun isGuest(): Boolean = false
    fun isSubscribed(): Boolean = false
    /**
     * The first form accepts null permission names and the second does not; both give nothing by
     * default.
     */
    fun getPermissionEnums2(vararg permissions: String?): Array<AppPermission> = emptyArray()
    fun getPermissionEnumsList2(vararg permissions: String): List<AppPermission> = emptyList()
}
