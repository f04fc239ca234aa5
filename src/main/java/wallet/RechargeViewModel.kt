package wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The wallet's balance. */
class WalletBalance(val availableCredits: Double = 0.0)

/** An order's status (constants.AppConstants.PaymentStatus). */
class OrderStatus(val status: String? = null)

/**
 * The wallet on the recharge screen: its balance, an order that adds the money short (paid
 * through the gateway), that order's status, and a recharge paid from the wallet.
 */
class RechargeViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {

    private val walletBalance = MutableLiveData<Resource<WalletBalance>>()
    /** The order to pay through the gateway: its id and its amount in the smallest currency unit. */
    private val cart = MutableLiveData<Resource<Pair<String, Long>>>()
    private val orderStatus = MutableLiveData<Resource<OrderStatus>>()
    private val walletPayment = MutableLiveData<Resource<BaseResponseModel>>()
    /** How far the order's status check has gone, in percent. */
    private val progress = MutableLiveData<Int>()

    fun getWalletBalanceLiveData(): LiveData<Resource<WalletBalance>> = walletBalance
    fun getCartLiveData(): LiveData<Resource<Pair<String, Long>>> = cart
    fun getOrderStatusLiveData(): LiveData<Resource<OrderStatus>> = orderStatus
    fun getWalletPaymentLiveData(): LiveData<Resource<BaseResponseModel>> = walletPayment
    fun getProgressLiveData(): LiveData<Int> = progress

    fun fetchWalletBalance() {
        load(walletBalance, dataManager.fetchWalletBalance(dataManager.getAccessToken())
            .map { Gson().fromJson(it.getAsJsonObject("data"), WalletBalance::class.java) })
    }

    /** An order that adds the amount short (in whole units) to the wallet, to be paid through the gateway. */
    fun addMoneyAndPay(availableBalance: Double, amountToAdd: Double) {
        val body = JsonObject()
        body.addProperty("availableBalance", availableBalance)
        body.addProperty("amount", amountToAdd)
        load(cart, dataManager.createWalletOrder(dataManager.getAccessToken(), body).map {
            val data = it.getAsJsonObject("data")
            Pair(data.get("orderId").asString, data.get("amount").asLong)
        })
    }

    fun checkOrderStatus(orderId: String) {
        progress.value = 0
        load(orderStatus, dataManager.fetchWalletOrderStatus(dataManager.getAccessToken(), orderId)
            .map { Gson().fromJson(it.getAsJsonObject("data"), OrderStatus::class.java) }
            .doOnNext { progress.postValue(100) })
    }

    /** Pays the recharge (amount in the smallest currency unit, count of credits, their type) from the wallet. */
    fun payViaWallet(amount: Long, count: Long, rechargeTypeId: Int) {
        val body = JsonObject()
        body.addProperty("amount", amount)
        body.addProperty("count", count)
        body.addProperty("rechargeTypeId", rechargeTypeId)
        load(walletPayment, dataManager.payViaWallet(dataManager.getAccessToken(), body))
    }

    private fun <T : Any> load(liveData: MutableLiveData<Resource<T>>, call: Observable<T>) {
        liveData.value = Resource.loading()
        compositeDisposable.add(call
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ liveData.value = Resource.success(it) }) { liveData.value = Resource.error(it) })
    }

    override fun onCleared() {
        compositeDisposable.clear()
    }
}
