/*
 * Holds the recharge screen's state across configuration changes and runs its network calls. Every
 * call goes through load, which first posts a loading Resource to one LiveData and later posts a
 * success or an error on the UI scheduler; the screen observes these through the getters. Details
 * and recharge each have three LiveData, chosen by type: "email", "live", and anything else, null
 * included, counts as SMS. submitRecharge sends what setPaymentId, setAmount and setRechargeId
 * stored, so those setters must run before it. The tabs and the selected types are only kept here
 * for the screen to read back.
 */
package recharge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.credit.HeaderResponseModel
import co.valmera.app.data.model.liveClasses.FetchLiveStreamData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.OrganizationDetailsTypeToken
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.ViewUtils
import javax.inject.Inject

/**
 * The common recharge screen (CommonRechargeActivity): what the organisation has left, the price
 * of SMS, email and live-class hours, the chosen tab and amount, and the recharge of what was paid.
 */
class CommonRechargeViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {

    /**
     * Each LiveData gets loading and then success or error for every call routed to it. A second
     * call on the same one starts again at loading.
     */
    private val header = MutableLiveData<Resource<HeaderResponseModel>>()
    private val smsDetails = MutableLiveData<Resource<SmsDetailsModel.SmsDetailsData>>()
    private val emailDetails = MutableLiveData<Resource<SmsDetailsModel.SmsDetailsData>>()
    private val liveDetails = MutableLiveData<Resource<FetchLiveStreamData>>()
    private val smsRecharge = MutableLiveData<Resource<BaseResponseModel>>()
    private val emailRecharge = MutableLiveData<Resource<BaseResponseModel>>()
    private val liveRecharge = MutableLiveData<Resource<BaseResponseModel>>()

    /**
     * Kept so the screen can read back the tab models it built; nothing in this class reads them.
     */
    private var tabOne: StudyMaterialTabModel? = null
    private var tabTwo: StudyMaterialTabModel? = null
    private var tabThree: StudyMaterialTabModel? = null
    /**
     * The type the screen opens with; it stays "sms" unless the screen sets another.
     */
    private var preSelectedType: String = "sms"
    private var selectedType: String? = null

    /** The total to pay, in whole currency units. */
    private var amount: Long = 0
    /** How many credits (SMS, emails or hours) are bought. */
    private var rechargeId: Long? = null
    /**
     * The gateway's payment id, which submitRecharge sends as "paymentId"; it is null until set.
     */
    private var paymentId: String? = null

    fun getHeaderLiveData(): LiveData<Resource<HeaderResponseModel>> = header
    fun getSmsDetailsLiveData(): LiveData<Resource<SmsDetailsModel.SmsDetailsData>> = smsDetails
    fun getEmailDetailsLiveData(): LiveData<Resource<SmsDetailsModel.SmsDetailsData>> = emailDetails
    fun getLiveDetailsLiveData(): LiveData<Resource<FetchLiveStreamData>> = liveDetails
    fun getSmsRechargeLiveData(): LiveData<Resource<BaseResponseModel>> = smsRecharge
    fun getEmailRechargeLiveData(): LiveData<Resource<BaseResponseModel>> = emailRecharge
    fun getLiveRechargeLiveData(): LiveData<Resource<BaseResponseModel>> = liveRecharge

    fun getTabOne(): StudyMaterialTabModel? = tabOne
    fun setTabOne(tab: StudyMaterialTabModel?) { tabOne = tab }
    fun getTabTwo(): StudyMaterialTabModel? = tabTwo
    fun setTabTwo(tab: StudyMaterialTabModel?) { tabTwo = tab }
    fun getTabThree(): StudyMaterialTabModel? = tabThree
    fun setTabThree(tab: StudyMaterialTabModel?) { tabThree = tab }

    fun getPreSelectedType(): String = preSelectedType
    fun setPreSelectedType(type: String) { preSelectedType = type }
    fun getSelectedType(): String? = selectedType
    fun setSelectedType(type: String?) { selectedType = type }

    fun getTotalAmount(): Long = amount
    fun setAmount(amount: Long) { this.amount = amount }
    fun setRechargeId(count: Long?) { rechargeId = count }
    fun getPaymentId(): String? = paymentId
    fun setPaymentId(id: String?) { paymentId = id }

    /**
     * Parses the stored organisation JSON on every call. Null or empty JSON gives null without any
     * parsing.
     */
    fun getOrganizationDetails(): OrganizationDetails? {
        val json = dataManager.getOrgDetailsJson()
        return if (!json.isNullOrEmpty()) Gson().fromJson(json, OrganizationDetailsTypeToken().type) else null
    }

    /**
     * Builds a new model on each call from the stored user id, name and type; nothing is cached.
     */
    fun getCurrentUser(): UserBaseModel {
        val user = UserBaseModel()
        user.id = dataManager.getUserId()
        user.name = dataManager.getUserName()
        user.type = dataManager.getUserType()
        return user
    }

    /** The gateway takes INR only: an international organisation recharges through help and support. */
    fun shouldShowHelpAndSupport(): Boolean = ViewUtils.isTrue(getOrganizationDetails()?.isInternational)

    /** Faculty members do not buy credits for the organisation. */
    fun hasRechargePermission(): Boolean = !dataManager.getBusinessType().equals("faculty", true)

    fun fetchHeaderData() = load(header, dataManager.fetchRechargeHeader(dataManager.getAccessToken()))

    /** The price of the type's credits: "sms", "email" or "live". */
    fun fetchDetails(type: String?) {
        // A response with null data is replaced by an empty model, because an RxJava 2 Observable
        // cannot emit null. The screen then gets a success with empty fields instead of an error.
        val token = dataManager.getAccessToken()
        when (type) {
            "email" -> load(emailDetails, dataManager.fetchEmailDetails(token).map { it.data ?: SmsDetailsModel.SmsDetailsData() })
            "live" -> load(liveDetails, dataManager.fetchLiveStreamDetails(token).map { it.data ?: FetchLiveStreamData() })
            else -> load(smsDetails, dataManager.fetchSmsDetails(token).map { it.data ?: SmsDetailsModel.SmsDetailsData() })
        }
    }

    /** Credits what was paid (the payment id, the amount paid and the count) to the type's credits. */
    fun submitRecharge(type: String?) {
        // A null paymentId or rechargeId becomes a JSON null under its key. For example, after
        // setAmount(500) and setRechargeId(1000) the body holds amount 500 and count 1000.
        val body = JsonObject()
        body.addProperty("paymentId", paymentId)
        body.addProperty("amount", amount)
        body.addProperty("count", rechargeId)
        val token = dataManager.getAccessToken()
        when (type) {
            "email" -> load(emailRecharge, dataManager.rechargeEmail(token, body))
            "live" -> load(liveRecharge, dataManager.rechargeLiveStream(token, body))
            else -> load(smsRecharge, dataManager.rechargeSms(token, body))
        }
    }

    /**
     * The loading value is set on the calling thread before subscribing, so load must be called
     * from the main thread; results are observed on the UI scheduler for the same reason. Each
     * subscription stays in compositeDisposable until onCleared.
     */
    private fun <T : Any> load(liveData: MutableLiveData<Resource<T>>, call: Observable<T>) {
        liveData.value = Resource.loading()
        compositeDisposable.add(call
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ liveData.value = Resource.success(it) }) { liveData.value = Resource.error(it) })
    }

    /**
     * Clearing disposes the calls still running, so no LiveData is set after the ViewModel is
     * gone; the container itself stays usable.
     */
    override fun onCleared() {
        compositeDisposable.clear()
    }
}
