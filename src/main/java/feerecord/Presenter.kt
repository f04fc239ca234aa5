package feerecord

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.payments.structure.FeeStructure
import com.google.gson.JsonObject
import java.util.Calendar

/**
 * A new fee record being made: its students, joining date and structure, with the fee settings
 * (EMI) that decide what it may offer.
 */
open class Presenter<V : FeeRecordView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    var calendar: Calendar = Calendar.getInstance()
    var feeStructure: FeeStructure? = null
    var selectedStudents: ArrayList<StudentBaseModel>? = null
    var unselectedStudents: ArrayList<StudentBaseModel>? = null
    var selectableStudents: ArrayList<StudentBaseModel>? = null
    private var allSelected = 0
    private var filterString: String? = null

    fun attachView(view: V) = onAttach(view)

    fun getIsAllSelected(): Int = allSelected

    fun setAllSelected(isAllSelected: Int) {
        allSelected = isAllSelected
    }

    fun getFilterString(): String? = filterString

    fun setSelectedFilters(filters: String?) {
        filterString = filters
    }

    /** The organisation's details as stored; empty ones until they are fetched. */
    fun getOrgInfo(): OrganizationDetails = getOrgDetails() ?: OrganizationDetails()

    fun getOrganisationId(): Int = getOrgId()

    fun isHelpVideoEnabled(): Boolean = getHelpVideos().isNotEmpty()

    /** EzCred's page: the lead's link opens where the org learns about it and applies. */
    fun openEzEmiInfo(instalmentId: Int?) = createLead(instalmentId)

    /** The fee settings again (they decide the EMI offer). */
    fun refreshData(organisationId: Int) = fetchFeeSettings(-1)

    fun updateEzEmiStatus(feeSettingsId: Int, status: Int, organisationId: Int) {
        val body = JsonObject()
        body.addProperty("feeSettingsId", feeSettingsId)
        body.addProperty("status", status)
        body.addProperty("orgId", organisationId)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateEzCreditStatus(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onFeeSettingsFetched(response)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}
