/*
 * Declares what every screen's presenter offers: attaching and detaching its view V, the data
 * manager, and queries about the signed-in user, their role and their organization. It also covers
 * calls for push tokens, org and fee settings, leads, events, sync, retries and errors. Methods
 * such as fetchOrgDetails, fetchFeeSettings and createLead return nothing, so their results must
 * reach the screen through view callbacks, and BaseMvpView has matching ones.
 */
package mvp

import android.os.Bundle
import api.ApiService
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import permissions.AppPermission

/**
 * A presenter that a screen attaches to and detaches from, with the session, org and error flows
 * that every presenter offers (BasePresenter implements them).
 */
interface DetachablePresenter<V> {
    fun getDataManager(): ApiService
    fun onAttach(mvpView: V)
    fun onDetach()
    fun registerPushToken(orgCode: String?)
    fun getOrganizationDetails(): OrganizationDetails?
    fun getOrgDetails(): OrganizationDetails?
    fun logout(showMessage: Boolean)
    fun isPremiumOrg(): Boolean
    fun isFaculty(): Boolean
    fun getHelpVideos(): ArrayList<HelpVideoData>
    /**
     * The default false belongs to this declaration, and in Kotlin an override cannot change it,
     * so callers that omit the argument always get false.
     */
    fun fetchOrgDetails(isFirstTime: Boolean = false)
    fun fetchFeeSettings(caretakerId: Int)
    fun createLead(instalmentId: Int?)
    fun handleError(e: RetrofitException?, extras: Bundle?, apiName: String?)
    fun sendEventRequest(batchId: Int?, type: String?, chatId: String?, entityId: String?, entityType: String?)
    fun sendSyncRequest(
        classType: Int?, limit: Int?, batchId: Int?, localDbSize: Int?, entityDbSize: Int?,
        folderId: Int?, filterAttr: String?, sortOrder: String?
    )
    fun handleBundleAction(bundle: Bundle?, apiName: String?)
    /**
     * Takes the same extras and apiName pair of parameters that BaseMvpView.showRetryView
     * receives.
     */
    fun retryApiCall(extras: Bundle?, apiName: String?)
    fun hasStudentsForParent(): Boolean
    fun isPaymentEnabled(): Boolean
    fun getUserBaseModel(): UserBaseModel
    fun getTaxValue(): Float
    fun getPermissionList(vararg permissions: String): List<AppPermission>
    fun getPermissionArray(vararg permissions: String): Array<AppPermission>
    fun getOrgId(): Int
    fun getParentOrgId(): Int
    fun getTutorId(): Int
    fun getSelectedBatchId(): Int
    fun getCaretakerTutorId(): Int
    fun isOwner(): Boolean
    fun isAdmin(): Boolean
    fun getMobile(): String?
    fun getEmail(): String?
    fun setNotificationsEnabled(isEnabled: Boolean)
    fun isFeatureEnabled(): Boolean
    fun isLoggedIn(): Boolean
    fun isTutor(): Boolean
    fun isStudent(): Boolean
    fun isParent(): Boolean
    fun isGuest(): Boolean
}
