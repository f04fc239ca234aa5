package bottomsheet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The OTP sheet's calls: send an OTP (to an email, or else to the user's mobile) and check the one
 * typed, which with an email makes it the user's email (and saves the values given with it).
 */
class OtpVerifyViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider
) : ViewModel() {

    private val disposables = CompositeDisposable()
    /** The session of the OTP sent. */
    val sessionId = MutableLiveData<String>()
    val verified = MutableLiveData<Boolean>()
    val error = MutableLiveData<String>()

    fun sendOtp(email: String?) {
        val body = JsonObject()
        body.addProperty("email", email)
        disposables.add(dataManager.sendProfileOtp(dataManager.getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                sessionId.value = response.getAsJsonObject("data")?.get("sessionId")?.asString
            }, { error.value = messageOf(it) }))
    }

    fun verifyOtp(otp: String, updateType: String, email: String?, values: HashMap<String, String>?) {
        val body = JsonObject()
        body.addProperty("sessionId", sessionId.value)
        body.addProperty("otp", otp)
        body.addProperty("updateType", updateType)
        body.addProperty("email", email)
        if (values != null) {
            val json = JsonObject()
            values.forEach { (key, value) -> json.addProperty(key, value) }
            body.add("values", json)
        }
        disposables.add(dataManager.verifyProfileOtp(dataManager.getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ verified.value = true }, { error.value = messageOf(it) }))
    }

    private fun messageOf(throwable: Throwable): String? =
        (throwable as? RetrofitException)?.errorMessage ?: throwable.message

    override fun onCleared() {
        disposables.clear()
    }
}
